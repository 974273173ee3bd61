package app.queue;

/**
 * Queue holder created at start; queue entries themselves live in app.db.QueueStore.
 */
public class QueueStore {
}
