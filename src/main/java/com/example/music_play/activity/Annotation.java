/*
 * Declares an empty annotation type with no elements and no retention or target settings.
 */
package com.example.music_play.activity;

public @interface Annotation {
}
