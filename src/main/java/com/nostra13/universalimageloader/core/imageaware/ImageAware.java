package com.nostra13.universalimageloader.core.imageaware;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Wraps an ImageView through a weak reference, so holding this wrapper never keeps the view from
 * being garbage collected.
 */
public class ImageAware {

	protected Reference<ImageView> viewRef;

	protected boolean checkActualViewSize;

	/**
	 * Constructor
	 *
	 * @param imageView {@link ImageView} instance
	 */
	public ImageAware(ImageView imageView)
	{
		this(imageView, true);
	}

	/**
	 * Constructor
	 *
	 * @param imageView           {@link ImageView} instance
	 * @param checkActualViewSize whether actual dimensions of the view should be checked
	 */
	public ImageAware(ImageView imageView, boolean checkActualViewSize)
	{
		viewRef = new WeakReference<>(imageView);
		this.checkActualViewSize = checkActualViewSize;
	}

	/**
	 * @return True if image aware view was collected by GC.
	 */
	public boolean isCollected()
	{
		return viewRef.get() == null;
	}

	/**
	 * @return Id of the wrapped view, or 0 if it was collected
	 */
	public int getId()
	{
		ImageView imageView = viewRef.get();
		// Uses the view's hashCode as the id; 0 means the view is gone.
		return imageView == null ? 0 : imageView.hashCode();
	}

	/**
	 * Sets image to wrapped view. Image will NOT be displayed if the view is already collected by GC.
	 *
	 * @return true if the image was set
	 */
	public boolean setImageBitmap(Image bitmap)
	{
		ImageView imageView = viewRef.get();
		// Returns false instead of failing when the view was already collected.
		if(imageView != null) {
			imageView.setImage(bitmap);
			return true;
		}
		return false;
	}

	/**
	 * @return {@link ImageView} wrapped view
	 */
	public ImageView getImageView()
	{
		return viewRef.get();
	}

}
