package com.welvelia.android.tv.root.data.task;

import com.welvelia.android.errors.CodedException;
import com.welvelia.android.tv.root.data.source.EventDispatcher;
import com.welvelia.android.util.cache.ProgressiveTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Base class pour les tâches de connexion sur un server
 *
 * @param <T> Type du résultat de la tâche, null si aucun résultat attendu.
 */
public abstract class ConnectionTask<T> extends ProgressiveTask {

    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(ConnectionTask.class);

    /**
     * Canal vers la couche applicative
     */
    protected EventDispatcher callback = null;

    /**
     * Arguments qui seront passés à la couche applicative en retour lors de l'exécution de cette tâche.
     */
    protected Object[] arguments = null;

    /**
     * Résultat de l'exécution de la tâche
     */
    protected T result = null;

    /**
     * Ressources allouées par la tâche
     */
    protected ConnectionResources resources = new ConnectionResources();

    /**
     * Constructeur
     *
     * @param callback          Canal vers la couche applicative
     * @param argumentsToReturn Arguments qui seront passés à la couche applicative en retour lors de l'exécution de cette tâche.
     */
    public ConnectionTask(final EventDispatcher<T> callback, final Object... argumentsToReturn) {
        // The task name is always this base class's simple name, so every subclass reports the
        // same name to ProgressiveTask.
        super(ConnectionTask.class.getSimpleName());
        this.callback = callback;
        this.arguments = argumentsToReturn;
    }

    @Override
    public void onError(final Throwable e) {
        super.onError(e);
        // Only a CodedException is forwarded. Any other throwable reaches the callback as a null
        // error, so listeners must accept null.
        CodedException rootException = null;
        if (e instanceof CodedException) {
            rootException = (CodedException) e;
        }

        // Without a callback the error is handled only by the parent class and nothing reaches the
        // application layer.
        if (callback != null) {
            callback.dispatchEvent(rootException, arguments);
        }
    }

    @Override
    public void onFinish() {

        if (callback != null) {
            // result is still null here when the task produces no value. The arguments given at
            // construction are echoed back unchanged.
            callback.dispatchValue(result, arguments);
        }
    }

    /**
     * Releases the output, then the input, then the connection. Each failure is swallowed so that
     * one failing close never skips the next.
     */
    @Override
    public void onStop() {

        // Close output stream
        if (resources.output != null) {
            try {
                resources.output.close();
            } catch (Exception ignored) {
            }
        }

        // Close input stream
        if (resources.input != null) {
            try {
                resources.input.close();
            } catch (Exception ignored) {
            }
        }

        // Close connection
        if (resources.connection != null) {
            try {
                resources.connection.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Subclasses fill these holders as they open them. Any field left null is skipped by onStop.
     */
    public static class ConnectionResources {

        public InputStream input;
        public OutputStream output;
        public HttpURLConnection connection;

        @Override
        public String toString() {
            StringBuilder dest = new StringBuilder();

            return dest.toString();
        }
    }

}
