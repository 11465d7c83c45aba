/*
 * Treats audio as a file field that admits only audio files; storing and opening are inherited
 * from FileFieldController. One extension list drives both entry points. The file chooser gets a
 * filter built from it, and dropped files are checked against it.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

import org.apache.commons.io.FilenameUtils;

/**
 * Audio recordings, kept and opened like files: a click plays the file in the system's player.
 * Only audio files, known by their extension, can be chosen or dropped.
 */
public class AudioFieldController extends FileFieldController {

    /**
     * All lowercase. Dropped file names are lowercased before the lookup, so "SONG.MP3" matches
     * "mp3".
     */
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList(
            "mp3", "m4a", "aac", "wav", "ogg", "oga", "opus", "flac", "amr", "3gp", "wma", "aif", "aiff");

    @Override
    public String getTitle() {
        return "field.type.audio";
    }

    @Override
    public String getCode() {
        return "ft_audio";
    }

    @Override
    protected void customizeFileChooser(FileChooser fileChooser) {
        // Each extension becomes a pattern such as "*.mp3". The filter is titled with the
        // localized name of the field type.
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(CommonStrings.getString(getTitle()),
                AUDIO_EXTENSIONS.stream().map(e -> "*." + e).collect(Collectors.toList())));
    }

    /**
     * Dropped files are accepted only when every one of them is audio.
     */
    @Override
    protected boolean isFilesSupported(List<File> files) {
        // FilenameUtils.getExtension returns "" for a name with no dot, which is not in the list,
        // so such a file rejects the whole drop. An empty list of files passes, because allMatch
        // is true when there are no elements.
        return files.stream().allMatch(file -> AUDIO_EXTENSIONS.contains(FilenameUtils.getExtension(file.getName()).toLowerCase()));
    }
}
