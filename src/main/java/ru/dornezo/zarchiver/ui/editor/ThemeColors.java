/*
 * Interface with no members, so it places nothing on its implementers.
 */
package ru.dornezo.zarchiver.ui.editor;

public interface ThemeColors {}
