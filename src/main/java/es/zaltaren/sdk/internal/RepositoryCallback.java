package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

/**
 * Handler of a repository request that passes the outcome to a {@link ResultCallback}.
 */
public class RepositoryCallback implements Handler<Object> {
    public final RemoteRepository repository;
    public final ResultCallback callback;

    public RepositoryCallback(RemoteRepository repository, ResultCallback callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object result) {
        callback.onSuccess(result);
    }

    @Override
    public void onFailure(Error error) {
        callback.onFailure(error);
    }
}
