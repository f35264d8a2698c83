/*
 * Pairs a title with content for a selectable example.
 */
package com.ralterix.bc.translation.ui

data class TranslationSelectExample(
    val title: String,
    val content: String,
)
