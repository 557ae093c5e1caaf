package com.obvovo.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obvovo.stubs.StandInServer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the stand-in server once per test sandbox and points ApiConfig at it before first use. */
object StandIn {
    val server: StandInServer by lazy {
        StandInServer.start(0).also { System.setProperty("mytime.api.base", it.baseUrl()) }
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {
    protected val context: Context = ApplicationProvider.getApplicationContext()
    protected val server: StandInServer = StandIn.server

    @Before
    fun initClient() {
        MyTimeApi.init(context)
    }

    protected fun <T> MyTimeApi.Result<T>.ok(): T = (this as MyTimeApi.Result.Ok).data

    protected fun MyTimeApi.Result<*>.err(): MyTimeApi.Result.Err = this as MyTimeApi.Result.Err

    /** Registers a fresh account and stores its login the way the register screen does. */
    protected fun signUp(password: String = "secret123"): MyTimeApi.AuthData = runBlocking {
        val data = MyTimeApi.register("u" + UUID.randomUUID().toString().take(8), password).ok()
        AuthStore.save(context, data.userId, data.username, data.token, data.membership)
        data
    }
}
