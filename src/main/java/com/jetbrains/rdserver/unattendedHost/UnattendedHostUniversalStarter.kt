/*
 * Runs remote-development host setup and then hands the rest of the command line to another
 * application starter. Both premain and start drop the first argument and strip remote-dev
 * arguments. The new first argument then picks the delegate starter, which falls back to
 * IdeStarter. start passes defaultPort to UnattendedStarterUtil.start first, then calls the
 * subclass hook, then runs the delegate.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.ide.findStarter
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.ports.HostPorts
import com.jetbrains.rdserver.ports.HostPort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.EmptyCoroutineContext

open class UnattendedHostUniversalStarter : ModernApplicationStarter() {
  open suspend fun beforeDelegatingInStart(args: List<String>) {}

  /**
   * The first element of the cleaned list becomes the delegate's name in getDelegateStarter.
   */
  private fun getCleanedArguments(args: List<String>): List<String> = UnattendedStarterUtil.stripRemoteDevArguments(
    args.drop(1)).toList()

  /**
   * An empty list gives a null name, and an unknown name makes findStarter return null; both fall
   * back to IdeStarter.
   */
  private fun getDelegateStarter(args: List<String>): ApplicationStarter {
    val starterName = args.getOrNull(0)
    val result = if (starterName == null) {
      null
    } else {
      findStarter(starterName)
    }
    return result ?: IdeStarter()
  }

  /**
   * Subclasses may override this to change the port handed to UnattendedStarterUtil.start.
   */
  open val defaultPort: HostPort = HostPorts.DEFAULT

  override val isHeadless: Boolean = false

  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()

    val cleanedArguments = getCleanedArguments(args)
    getDelegateStarter(cleanedArguments).premain(cleanedArguments)
  }

  override suspend fun start(args: List<String>) {
    // This gets the arguments with the first dropped but not stripped, so it still sees the
    // remote-dev arguments the delegate never does.
    UnattendedStarterUtil.start(defaultPort, args.drop(1))

    val cleanedArguments = getCleanedArguments(args)
    // The hook runs after host setup but before the delegate is resolved.
    beforeDelegatingInStart(cleanedArguments)
    val starter = getDelegateStarter(cleanedArguments)
    if (starter is ModernApplicationStarter) {
      starter.start(cleanedArguments)
    } else {
      // run the non-suspending starter in the context its required modality asks for
      val requiredModality = starter.requiredModality
      val context = when (requiredModality) {
        3 -> EmptyCoroutineContext
        2 -> Dispatchers.EDT + ModalityState.any().asContextElement()
        else -> Dispatchers.EDT
      }
      withContext(context) {
        starter.main(cleanedArguments)
      }
    }
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val cleanedArguments = getCleanedArguments(args)
    // This suspends until the command-line processing future completes, then returns its result.
    return CommandLineProcessor.processExternalCommandLine(cleanedArguments, currentDirectory).future.await()
  }
}
