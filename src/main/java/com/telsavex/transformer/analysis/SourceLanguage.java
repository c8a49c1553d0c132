/*
 * Lists the two source languages, Java and Kotlin, each built with a lowercase label.
 */
package com.telsavex.transformer.analysis;

public enum SourceLanguage {
    JAVA("java"),
    KOTLIN("kotlin");

    SourceLanguage(String label) {
    }
}
