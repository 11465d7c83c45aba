/*
 * Keeps the currency list in an enum singleton and fills it lazily. The first getByCode or
 * listCurrency call reads every file the given loader lists, parses each line with parseLine and
 * caches the result. Later calls return the cache and ignore the loader they pass. Loading is
 * synchronized, so concurrent first calls read the files only once.
 */
package com.ixvara.droidbase.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The currencies offered for money fields, read once from the files the loader lists.
 * <p>
 * Each currency file is UTF-8 text with one currency per line: {@code CODE;decimal digits;title},
 * e.g. {@code USD;2;US Dollar}. Empty lines and lines starting with '#' are skipped.
 */
public enum CurrencyMap {
    INSTANCE;

    public interface ICurrencyFilesLoader {
        String[] listCurrencyFiles() throws IOException;

        InputStream openCurrencyFile(String fileName) throws IOException;
    }

    public static class Currency implements ITitledObject {
        private final String mCode;
        private final int mDecimalDigits;
        private final String mTitle;

        public Currency(String code, int decimalDigits, String title) {
            mCode = code;
            mDecimalDigits = decimalDigits;
            mTitle = title;
        }

        public String getCode() {
            return mCode;
        }

        public int getDecimalDigits() {
            return mDecimalDigits;
        }

        @Override
        public String getTitle() {
            // The code and title joined, e.g. "USD - US Dollar".
            return mCode + " - " + mTitle;
        }

        @Override
        public String toString() {
            return getTitle();
        }
    }

    /**
     * Null until the first successful load; a load that throws leaves it null, so the next call
     * tries again.
     */
    private Map<String, Currency> mCurrencies;

    /**
     * Null when no loaded file has this code.
     */
    public Currency getByCode(ICurrencyFilesLoader loader, String code) {
        return getCurrencies(loader).get(code);
    }

    /**
     * In file order, then line order.
     */
    public Collection<Currency> listCurrency(ICurrencyFilesLoader loader) {
        // A copy, so callers can change it without touching the cache.
        return new ArrayList<>(getCurrencies(loader).values());
    }

    private synchronized Map<String, Currency> getCurrencies(ICurrencyFilesLoader loader) {
        if (mCurrencies == null) {
            Map<String, Currency> currencies = new LinkedHashMap<>();
            try {
                for (String fileName : loader.listCurrencyFiles()) {
                    // Blank names are skipped, and names are trimmed before the file is opened.
                    if (CommonUtils.isEmpty(fileName.trim())) {
                        continue;
                    }
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                            loader.openCurrencyFile(fileName.trim()), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            Currency currency = parseLine(line.trim());
                            if (currency != null) {
                                // A code seen again, in the same file or a later one, replaces the
                                // earlier entry but keeps its first position in the LinkedHashMap.
                                currencies.put(currency.getCode(), currency);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // Any read failure aborts the whole load instead of keeping a partial list.
                throw new UncheckedIOException(e);
            }
            mCurrencies = currencies;
        }
        return mCurrencies;
    }

    private static Currency parseLine(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return null;
        }
        // The limit of 3 keeps further semicolons in the title: "X;2;A;B" gives the title "A;B".
        String[] parts = line.split(";", 3);
        if (parts.length < 3) {
            return null;
        }
        // A non-numeric digits field throws NumberFormatException, which is not an IOException, so
        // it leaves the load unwrapped.
        return new Currency(parts[0].trim(), Integer.parseInt(parts[1].trim()), parts[2].trim());
    }
}
