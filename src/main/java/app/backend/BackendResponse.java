package app.backend;

/**
 * The backend's answer to an upload batch. Status 2 keeps the batch for another attempt, status 1
 * drops it and sets a wait of nextRequestWaitMillis before the next request, any other drops it.
 */
public final class BackendResponse {
    public int status;
    public long nextRequestWaitMillis;
}
