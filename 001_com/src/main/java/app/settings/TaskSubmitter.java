/*
 * Wraps a book in a BookTask, adds it to TaskManager, then starts it by the book's id.
 */
package app.settings;

import app.book.BookHolder;
import app.task.BookTask;
import app.taskmanager.TaskManager;

public class TaskSubmitter {
    public void submit(BookHolder book) {
        BookTask task = new BookTask(book);
        TaskManager.getInstance().add(task);
        TaskManager.getInstance().start(book.getId());
    }
}
