// Stand-in for the host IDE platform: the application, its event thread, services and starters.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import java.awt.GraphicsEnvironment
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class Application {
  private var eventThread: Thread? = null
  private val eventQueue = Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true; eventThread = this } }
  private val services = HashMap<Class<*>, Any>()

  val edtDispatcher = eventQueue.asCoroutineDispatcher()
  val lifetimeDefinition = LifetimeDefinition()
  val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /** Completed with the exit code when the application exits. */
  val exitCode = CompletableFuture<Int>()

  val isHeadlessEnvironment: Boolean get() = GraphicsEnvironment.isHeadless()

  fun invokeLater(action: () -> Unit) {
    eventQueue.execute(action)
  }

  fun invokeAndWait(action: () -> Unit) {
    if (Thread.currentThread() === eventThread) return action()
    try {
      CompletableFuture.runAsync(action, eventQueue).get()
    }
    catch (e: ExecutionException) {
      throw e.cause ?: e
    }
  }

  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    // Any class with a no-argument constructor becomes a service on first request, unlike the
    // platform, which gives null for a class not registered as a service.
    serviceClass.cast(services.getOrPut(serviceClass) { serviceClass.getDeclaredConstructor().newInstance() })
  }

  /** Ends the application: its lifetime, coroutines and event thread. The process is left to the launcher. */
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean, exitCode: Int = 0) {
    // Here force, exitConfirmed and restart are ignored, while on the platform restart relaunches
    // the IDE.
    if (!this.exitCode.complete(exitCode)) return
    lifetimeDefinition.terminate()
    coroutineScope.cancel()
    eventQueue.shutdown()
  }

  companion object {
    val instance: Application by lazy { Application() }
  }
}

val Dispatchers.EDT: CoroutineContext get() = Application.instance.edtDispatcher

/** The stand-in shows no modal dialogs, so every modality is the same. */
class ModalityState private constructor() {
  companion object {
    private val ANY = ModalityState()
    fun any(): ModalityState = ANY
  }
}

/**
 * This adds nothing to the context, unlike the platform, whose element carries the modality into
 * coroutines.
 */
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

object PathManager {
  @JvmStatic
  fun getHomePath(): String = dir("idea.home.path", "").toString()

  @JvmStatic
  fun getConfigDir(): Path = dir("idea.config.path", "config")

  @JvmStatic
  fun getSystemDir(): Path = dir("idea.system.path", "system")

  private fun dir(property: String, default: String): Path = Path.of(System.getProperty(property) ?: default).toAbsolutePath()
}

interface ApplicationStarter {
  val isHeadless: Boolean get() = false

  /** 1: on the event thread, non-modal; 2: on the event thread in any modality; 3: not on the event thread. */
  val requiredModality: Int get() = 1

  fun premain(args: List<String>) {}

  fun main(args: List<String>) {}

  fun canProcessExternalCommandLine(): Boolean = false

  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    throw UnsupportedOperationException("${javaClass.name} takes no external command line")
}

abstract class ModernApplicationStarter : ApplicationStarter {
  abstract suspend fun start(args: List<String>)
}
