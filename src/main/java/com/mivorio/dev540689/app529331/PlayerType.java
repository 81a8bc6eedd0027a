package com.mivorio.dev540689.app529331;

/** How the screens play their tracks: streamed by AudioService. */
public enum PlayerType {
    STREAM
}
