package org.controlsfx.control;

import com.sun.javafx.scene.control.FakeFocusTextField;

import impl.org.controlsfx.skin.TimePickerSkin;

import java.time.LocalTime;
import java.time.format.FormatStyle;
import java.util.Locale;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Skin;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;
import javafx.util.converter.LocalTimeStringConverter;

/**
 * TimePicker control with typical Combobox visualization, but only blank space
 * in the Ccmbobox popup to set the time stacked manually - without predefined
 * selectable values.
 * 
 * Note: Like {@link DatePicker}, TimePicker is an editable Combobox. But
 * expects {@link LocalTime} object as value instead of {@link LocalDate}
 * object.
 * 
 * Information: TimePicker use a default {@link StringConverter} depending on
 * {@link Precision} and {@link Locale}. That means, the time includes hours,
 * minutes or seconds - depending on the desired {@link Precision}.
 * 
 * @see LocalTime
 * @see DatePicker
 */
public class TimePicker extends ComboBoxBase<LocalTime> {

	/**
	 * segments is the number of time fields the precision covers: 1 for hours, 2 for hours and
	 * minutes, 3 for hours, minutes and seconds.
	 */
	public enum Precision {
		HOUR(1), MINUTE(2), SECOND(3);

		private final int segments;

		private Precision(int segments) {
			this.segments = segments;
		}

		public int getSegments() {
			return this.segments;
		};
	}

	/***************************************************************************
	 * 
	 * Constructors
	 * 
	 **************************************************************************/

	/**
	 * Creates a TimePicker control without a initially value.
	 */
	public TimePicker() {
		// Also applies the style class and editable flag, with the value left null.
		this(null);
	}

	/**
	 * Creates a TimePicker control with initial local time
	 * 
	 * @param time
	 *            the initial local time
	 */
	public TimePicker(LocalTime time) {
		// The value is set before the style class is added and editing is turned on, so the
		// initial time needs no converter yet.
		setValue(time);
		getStyleClass().add(DEFAULT_STYLE_CLASS);
		setEditable(true);
	}

	/***************************************************************************
	 * 
	 * Properties
	 * 
	 **************************************************************************/

	/**
	 * Specifies the {@link Precision} of the TimePicker which is used to
	 * calculate the time. If no {@link Precision} is set,
	 * {@link Precision#MINUTE} will be used.
	 */
	private final ObjectProperty<Precision> precision = new SimpleObjectProperty<Precision>(this, "precision", null);

	/**
	 * Returns the actual set Precision of the TimePicker. If not set, it
	 * returns {@link Precision#MINUTE} by default.
	 */
	public Precision getPrecision() {
		// The property itself keeps null, so listeners on precisionProperty see null while this
		// getter reports MINUTE.
		return precision.get() == null ? Precision.MINUTE : precision.get();
	}

	/**
	 * Sets the desired {@link Precision} of the TimePicker.
	 * 
	 * @param value
	 *            the desired precision.
	 */
	public void setPrecision(Precision value) {
		precisionProperty().set(value);
	}

	/**
	 * This method provides the measurable Precision of the TimePicker via
	 * {@link ObjectProperty}.
	 * 
	 * @return ObjectProperty
	 */
	public ObjectProperty<Precision> precisionProperty() {
		return precision;
	}

	/***************************************************************************
	 * 
	 * Properties
	 * 
	 **************************************************************************/

	/**
	 * Specifies the {@link StringConverter} of the TimePicker, which is used to
	 * convert the String into the time and the time to a String again.
	 */
	private final ObjectProperty<StringConverter<LocalTime>> converter = new SimpleObjectProperty<StringConverter<LocalTime>>(
			this, "converter", null);

	/**
	 * Returns the actual set {@link StringConverter} of the TimePicker. If not
	 * set, it calls {@link #createStringConverter()} to return a default
	 * converter based on {@link Precision} and {@link Locale}
	 */
	public StringConverter<LocalTime> getConverter() {
		// When no converter is set, a new one is built on every call from the current precision
		// and locale, and it is not stored in the property.
		return converter.get() == null ? createStringConverter() : converter.get();
	}

	/**
	 * Sets the {@link StringConverter}, which is used to convert the String
	 * into the time and the time to a String again.
	 * 
	 * @param value
	 *            the desired stringConverter
	 */
	public void setConverter(StringConverter<LocalTime> value) {
		converterProperty().set(value);
	}

	/**
	 * This method provides the StringConverter of the TimePicker via
	 * {@link ObjectProperty}.
	 * 
	 * @return ObjectProperty
	 */
	public ObjectProperty<StringConverter<LocalTime>> converterProperty() {
		return converter;
	}

	/***************************************************************************
	 * 
	 * Properties
	 * 
	 **************************************************************************/

	/**
	 * TimePicker is localized. That's why every TimePicker has its
	 * {@link Locale}. The default locale will be used, if not explicitly
	 * differently set.
	 */
	private final ObjectProperty<Locale> locale = new SimpleObjectProperty<Locale>(this, "locale", null);

	/**
	 * The actual {@link Locale} of the TimePicker used for the time calculation
	 * in the {@link StringConverter} will be returned. If not set before, the
	 * default locale will be used.
	 */
	public Locale getLocale() {
		// The default locale is read on every call, so a change to the default takes effect while
		// this property stays null.
		return locale.get() == null ? Locale.getDefault() : locale.get();
	}

	/**
	 * Sets the desired {@link Locale} of the TimePicker used for the time
	 * calculation in the {@link StringConverter}.
	 */
	public void setLocale(Locale value) {
		localeProperty().set(value);
	}

	/**
	 * This method provides the {@link Locale} of the TimePicker via
	 * {@link ObjectProperty}.
	 * 
	 * @return ObjectProperty
	 */
	public ObjectProperty<Locale> localeProperty() {
		return locale;
	}

	/***************************************************************************
	 * 
	 * Properties
	 * 
	 **************************************************************************/

	private ReadOnlyObjectWrapper<TextField> editor;

	public final TextField getEditor() {
		return editorProperty().get();
	}

	public final ReadOnlyObjectProperty<TextField> editorProperty() {
		// The editor is created lazily on first access, and only once.
		if (editor == null) {
			editor = new ReadOnlyObjectWrapper<TextField>(this, "editor");
			// The text field is the JavaFX FakeFocusTextField, the same kind
			// the built-in combo boxes use.
			editor.set(new FakeFocusTextField());
		}
		// Callers get a read-only view, so they cannot replace the editor.
		return editor.getReadOnlyProperty();
	}

	/***************************************************************************
	 * 
	 * Methods
	 * 
	 **************************************************************************/

	// create default converter
	private StringConverter<LocalTime> createStringConverter() {
		// default editable
		if (Precision.HOUR.equals(getPrecision()) || Precision.MINUTE.equals(getPrecision())) {
			// HOUR and MINUTE share the SHORT style, so both format and parse text in the same
			// way.
			return new LocalTimeStringConverter(FormatStyle.SHORT, getLocale());
		}

		// Only SECOND reaches this point, and MEDIUM style includes the seconds field.
		return new LocalTimeStringConverter(FormatStyle.MEDIUM, getLocale());
	}

	/***************************************************************************
	 * 
	 * Overriding public API
	 * 
	 **************************************************************************/

	@Override
	protected Skin<?> createDefaultSkin() {
		return new TimePickerSkin(this);
	}

	@Override
	public String getUserAgentStylesheet() {
		// Class.getResource returns null if the stylesheet is not on the classpath, and
		// toExternalForm then throws NullPointerException.
		return TimePicker.class.getResource(USER_AGENT_STYLESHEET).toExternalForm();
	}

	/***************************************************************************
	 * 
	 * Private fields
	 * 
	 **************************************************************************/

	/**
	 * The only style class associated with this control by default.
	 */
	private static final String DEFAULT_STYLE_CLASS = "time-picker";

	/**
	 * The path of the CSS file associated with the {@link TimePicker}.
	 */
	private static final String USER_AGENT_STYLESHEET = "/css/timepicker.css";
}
