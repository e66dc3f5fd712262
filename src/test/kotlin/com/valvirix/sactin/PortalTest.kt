/*
 * Gives every Robolectric test a fresh MockWebServer, started before and shut down after each
 * test, whose URL is published through the sactin.base_url and sactin.storage_url system
 * properties. Requests are recorded as they arrive, so tests can wait on them and inspect them.
 * The idle helpers pump the main looper while network threads run, which is how replies reach the
 * views. notice builds the fixed sample model the other tests check against.
 */
package com.valvirix.sactin

import android.os.Looper
import com.valvirix.sactin.NoticeNew.NewNoticeModel
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList

/** Points the app at a MockWebServer that answers by "METHOD /path" (or by method alone) and records each request. */
abstract class PortalTest {
    val server = MockWebServer()
    val routes = HashMap<String, MockResponse>()
    /**
     * Server threads append to this list while the test thread reads it, hence a copy-on-write
     * list.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    @Before
    fun startPortal() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                // An exact "METHOD /path" key wins, then the method alone; anything else gets a
                // 404. The path includes any query string.
                return routes[request.method + " " + request.path] ?: routes[request.method] ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // Set per test, so each run points at that test's own server port.
        System.setProperty("sactin.base_url", server.url("/").toString())
        System.setProperty("sactin.storage_url", server.url("/files").toString())
    }

    @After
    fun stopPortal() {
        server.shutdown()
    }

    /**
     * Polls for up to 10 s, idling the main looper and sleeping 10 ms between tries so background
     * threads can deliver. On timeout the final assert fails the test with "timed out".
     */
    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("timed out", condition())
    }

    fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        idleUntil { System.currentTimeMillis() >= end }
    }

    fun idleUntilToast(text: String) = idleUntil { ShadowToast.getTextOfLatestToast() == text }

    /**
     * The notice date is 05/03/2026 and the creation time 2026-03-05 14:30:00, both fixed, so the
     * date texts other tests expect never change.
     */
    fun notice(id: Int, attachments: String?) = NewNoticeModel(
        id, "Notice $id", """{"ops":[{"insert":"Text $id\n"}]}""", "05/03/2026", "2026-03-05 14:30:00",
        null, attachments, "class", "[1]", "1"
    )
}
