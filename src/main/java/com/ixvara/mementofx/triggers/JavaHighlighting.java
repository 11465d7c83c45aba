/*
 * Turns script text into style spans for a RichTextFX editor. One combined regular expression with
 * a named group per token kind finds tokens from left to right. computeHighlighting adds an
 * unstyled span for each gap between matches and a span with one style class for each match.
 */
package com.ixvara.mementofx.triggers;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;

/**
 * Syntax styles for the script editor. Each match gets one style class: keyword, paren, brace,
 * bracket, semicolon, string or comment; other text gets none.
 */
public class JavaHighlighting {
    private static final String[] KEYWORDS = new String[]{
            "break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete",
            "do", "else", "export", "extends", "false", "finally", "for", "function", "if", "import",
            "in", "instanceof", "let", "new", "null", "return", "super", "switch", "this", "throw",
            "true", "try", "typeof", "undefined", "var", "void", "while", "with", "yield"
    };

    /**
     * Word boundaries on both sides keep a keyword from matching inside a longer word: "in" does
     * not match in "int" or "print".
     */
    private static final String KEYWORD_PATTERN = "\\b(" + String.join("|", KEYWORDS) + ")\\b";
    private static final String PAREN_PATTERN = "\\(|\\)";
    private static final String BRACE_PATTERN = "\\{|\\}";
    private static final String BRACKET_PATTERN = "\\[|\\]";
    private static final String SEMICOLON_PATTERN = "\\;";
    /**
     * A backslash and the character after it count as one unit, so the string "a\"b" stays one
     * match and does not end at the escaped quote.
     */
    private static final String STRING_PATTERN = "\"([^\"\\\\]|\\\\.)*\"|'([^'\\\\]|\\\\.)*'";
    /**
     * The block form is non-greedy, so two block comments on one line become two matches. The
     * [\s\S] class lets a comment span newlines.
     */
    private static final String COMMENT_PATTERN = "//[^\n]*" + "|" + "/\\*[\\s\\S]*?\\*/";

    /**
     * At each position the first alternative that matches wins. Because a string or comment match
     * consumes its whole text, keywords and brackets inside it are not styled separately.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "(?<KEYWORD>" + KEYWORD_PATTERN + ")"
                    + "|(?<PAREN>" + PAREN_PATTERN + ")"
                    + "|(?<BRACE>" + BRACE_PATTERN + ")"
                    + "|(?<BRACKET>" + BRACKET_PATTERN + ")"
                    + "|(?<SEMICOLON>" + SEMICOLON_PATTERN + ")"
                    + "|(?<STRING>" + STRING_PATTERN + ")"
                    + "|(?<COMMENT>" + COMMENT_PATTERN + ")"
    );

    public static StyleSpans<Collection<String>> computeHighlighting(String text) {
        Matcher matcher = PATTERN.matcher(text);
        int lastKwEnd = 0;
        StyleSpansBuilder<Collection<String>> spansBuilder = new StyleSpansBuilder<>();
        // find() resumes after the previous match, so matches never overlap and spans come out in
        // text order.
        while (matcher.find()) {
            // COMMENT is the only group left when none of the others matched, so it needs no test.
            String styleClass =
                    matcher.group("KEYWORD") != null ? "keyword" :
                    matcher.group("PAREN") != null ? "paren" :
                    matcher.group("BRACE") != null ? "brace" :
                    matcher.group("BRACKET") != null ? "bracket" :
                    matcher.group("SEMICOLON") != null ? "semicolon" :
                    matcher.group("STRING") != null ? "string" :
                    "comment";
            // The gap since the previous match may be zero. For "if(" the keyword covers 0..2 and
            // the paren starts at 2, giving a zero-length unstyled span between them.
            spansBuilder.add(Collections.emptyList(), matcher.start() - lastKwEnd);
            spansBuilder.add(Collections.singleton(styleClass), matcher.end() - matcher.start());
            lastKwEnd = matcher.end();
        }
        // The last span covers the rest, so the spans always add up to the whole text.
        spansBuilder.add(Collections.emptyList(), text.length() - lastKwEnd);
        return spansBuilder.create();
    }
}
