/*
 * Binds a TextField to the ControlsFX completion popup. Text typed while the field is focused goes
 * to setUserInput, which asks the wrapped provider for suggestions. Losing focus hides the popup,
 * and choosing a suggestion replaces the whole text. The real provider is wrapped in a
 * ProgressSuggestionProvider, which shows the optional progress indicator around each fetch. The
 * constructor registers the text and focus listeners, and dispose removes them again.
 */
package com.ixvara.mementofx.ui.controls;

import java.util.Collection;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.controlsfx.control.textfield.AutoCompletionBinding;

/**
 * Auto-completion of a text field whose suggestions may be slow to fetch (network). While the
 * suggestion provider runs, an optional progress indicator is shown. Choosing a suggestion writes
 * its converted text into the field.
 */
public class AutoCompletionTextBinding2<T> extends AutoCompletionBinding<T> {

    private final StringConverter<T> converter;
    /**
     * Kept so that setProgressIndicator can reach the wrapper the base class calls.
     */
    private final ProgressSuggestionProvider<T> progressSuggestionProvider;

    private final ChangeListener<String> textChangeListener = (observable, oldValue, newValue) -> {
        // Only typing by the user asks for suggestions, not text set while the field is unfocused.
        if (getCompletionTarget().isFocused()) {
            setUserInput(newValue);
        }
    };

    /**
     * Hides the popup when the field loses focus, so it does not stay open over other controls.
     */
    private final ChangeListener<Boolean> focusChangedListener = (observable, oldValue, newValue) -> {
        if (!newValue) {
            hidePopup();
        }
    };

    public AutoCompletionTextBinding2(TextField textField,
                                      Callback<ISuggestionRequest, Collection<T>> suggestionProvider,
                                      StringConverter<T> converter) {
        // Wraps the caller's provider, so the base class always calls it through the progress
        // wrapper.
        this(textField, new ProgressSuggestionProvider<>(suggestionProvider), converter);
    }

    private AutoCompletionTextBinding2(TextField textField, ProgressSuggestionProvider<T> progressSuggestionProvider,
                                       StringConverter<T> converter) {
        // The wrapper is the provider the base class calls for every request.
        super(textField, progressSuggestionProvider, converter);
        this.converter = converter;
        this.progressSuggestionProvider = progressSuggestionProvider;

        // Registered here, so dispose must remove these same listener instances.
        getCompletionTarget().textProperty().addListener(textChangeListener);
        getCompletionTarget().focusedProperty().addListener(focusChangedListener);
    }

    @Override
    public TextField getCompletionTarget() {
        // The cast holds because both constructors only accept a TextField.
        return (TextField) super.getCompletionTarget();
    }

    /**
     * The indicator is made visible while suggestions are fetched and hidden afterwards.
     */
    public void setProgressIndicator(ProgressIndicator progressIndicator) {
        // The field is volatile, and the next fetch reads it, so a new indicator is used from then
        // on.
        progressSuggestionProvider.progressIndicator = progressIndicator;
    }

    @Override
    public void dispose() {
        // Removes only the two listeners this class added in its constructor.
        getCompletionTarget().textProperty().removeListener(textChangeListener);
        getCompletionTarget().focusedProperty().removeListener(focusChangedListener);
    }

    @Override
    protected void completeUserInput(T completion) {
        String newText = converter.toString(completion);
        // setText also fires textChangeListener; while the field has focus, that starts a new
        // suggestion request for the completed text.
        getCompletionTarget().setText(newText);
        // The caret goes after the inserted text; for a 5-character completion it lands at
        // position 5.
        getCompletionTarget().positionCaret(newText.length());
    }

    /**
     * Wraps the real provider. It runs on the binding's background thread, so the indicator is
     * switched on the FX thread.
     */
    private static class ProgressSuggestionProvider<T> implements Callback<ISuggestionRequest, Collection<T>> {

        private final Callback<ISuggestionRequest, Collection<T>> suggestionProvider;
        private volatile ProgressIndicator progressIndicator;

        ProgressSuggestionProvider(Callback<ISuggestionRequest, Collection<T>> suggestionProvider) {
            this.suggestionProvider = suggestionProvider;
        }

        @Override
        public Collection<T> call(ISuggestionRequest request) {
            // Copied once, so that the show and the hide of one fetch affect the same indicator
            // even if the setter runs in between.
            ProgressIndicator indicator = progressIndicator;
            if (indicator != null) {
                // The provider runs off the FX thread, and nodes may only be changed on it, hence
                // runLater.
                Platform.runLater(() -> indicator.setVisible(true));
            }
            try {
                return suggestionProvider.call(request);
            } finally {
                // The finally block hides the indicator even when the provider throws.
                if (indicator != null) {
                    Platform.runLater(() -> indicator.setVisible(false));
                }
            }
        }
    }
}
