package com.fennono;

/**
 * Single-method callback that receives the chosen item as a dataUrl string.
 */
interface OnPick { void onPick(String dataUrl); }
