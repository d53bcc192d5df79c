/*
 * Launches fire-and-forget coroutines with an error callback, and forwards book-list and search
 * requests to the service returned by DraroVexClient.getApiService(). launchSafely runs the block
 * in GlobalScope, so the job is not bound to any caller's lifecycle. The suspend helpers only pass
 * their arguments through, so they must be called from inside such a block or another coroutine.
 */
package app.core

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object CoroutineApiHelper {

    fun launchSafely(
        block: suspend CoroutineScope.() -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val onComplete: () -> Unit = NoOpUnitCallback

        // Uncaught exceptions of the block are handed to onError
        GlobalScope.launch(
            context = CoroutineExceptionHandler { _, throwable ->
                onError(throwable)
            }
        ) {
            try {
                block()
            } finally {
                // Runs whether the block returns or throws, and runs before any exception reaches
                // the handler; it is NoOpUnitCallback, so nothing happens here.
                onComplete()
            }
        }
    }

    suspend fun fetchBookList(params: Map<String, String>) =
        DraroVexClient.getApiService().getBookList(params)

    suspend fun searchContent(word: String, params: Map<String, String>) =
        DraroVexClient.getApiService().getSearchContent(word, params)

    suspend fun searchTypeContent(word: String, params: Map<String, String>) =
        DraroVexClient.getApiService().getWord(word, params)

    suspend fun searchBookContent(word: String, params: Map<String, String>) =
        DraroVexClient.getApiService().getWordByBook(word, params)
}
