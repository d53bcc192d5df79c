package com.torbedor.iReader.Plug.Search;

/** Passed by a plugin along with a local book it asks the host to open. */
public interface ClearInvalidBookListener {
}
