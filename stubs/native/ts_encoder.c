/* Stand-in for the native library ts_encoder (not available): JavaMultiPlay loads it before
 * multi_play, and nothing in the library calls into it, so it is an empty library. */
