package com.evrivo.core;

import java.util.concurrent.ExecutorService;

/**
 * Запуск задач в фоновом режиме
 */
class TaskRunner {

    /**
     * Исполнитель задач
     */
    private final ExecutorService executor;

    /**
     * Текущая задача
     */
    private volatile Object currentTask;

    public TaskRunner(final ExecutorService executor) {
        this.executor = executor;
    }

    public Object getCurrentTask() {
        return currentTask;
    }

    /**
     * Запускает задачу (в фоновом режиме)
     *
     * @param action Задача
     */
    public void execute(final Runnable action) {
        // Once the executor is shut down, the action is dropped without being submitted.
        if (!executor.isShutdown()) {
            executor.submit(action);
        }
    }

    /**
     * Запускает задачу (в фоновом режиме), помечая её на время выполнения тегом
     *
     * @param action       Задача
     * @param higherPriorityTag Тег задачи
     */
    public void executeWithTask(final Runnable action, final Object higherPriorityTag) {
        // Unlike execute, this method makes no termination check.
        if (higherPriorityTag != null) {
            // The tag is set inside the task, so it marks the task that is running, not one
            // waiting in the queue. It is cleared when the action returns.
            executor.submit(new Runnable() {
                public void run() {
                    currentTask = higherPriorityTag;
                    try {
                        action.run();
                    } finally {
                        currentTask = null;
                    }
                }
            });
        } else {
            executor.submit(action);
        }
    }

    /**
     * Останавливает работу
     */
    public void shutdown() {
        // Interrupts running tasks and discards queued ones.
        executor.shutdownNow();
    }

}
