/*
 * Runs one outbox drain as a WorkManager job, with the repository supplied by assisted injection;
 * a true result from drainOutbox asks WorkManager to retry.
 */
package com.telvania.chat.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.telvania.chat.data.repository.ChatRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.CancellationException

class OutboxWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted parameters: WorkerParameters,
    private val repository: ChatRepository,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): ListenableWorker.Result =
        try {
            val failed = repository.drainOutbox()
            if (failed) ListenableWorker.Result.retry() else ListenableWorker.Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Thrown errors retry for attempts 0 to 4, then fail.
            if (runAttemptCount < 5) ListenableWorker.Result.retry() else ListenableWorker.Result.failure()
        }
}
