package app.api;

/**
 * The request that a {@link SyncClient} sends with a sync call. Nothing in the program creates one
 * or reads a member of it, so it carries none.
 */
public interface PolicyRequest {
}
