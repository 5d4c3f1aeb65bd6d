package com.fennono;

/**
 * Single-method callback that receives the chosen item as a string: a folder path, or an image's data URL.
 */
interface OnPick { void onPick(String value); }
