package com.belvotor.laguexolengkap;

/**
 * How the app plays remote audio: streamed as it plays, or downloaded first.
 */
enum PlayerType {
    STREAM, DOWNLOAD
}
