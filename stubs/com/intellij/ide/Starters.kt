// Stand-in for the host IDE platform: command line results, starters registered in plugin.xml, external command lines.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationStarter
import com.intellij.util.getApplication
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

data class CliResult(val exitCode: Int, val message: String?) {
  companion object {
    @JvmField
    val OK = CliResult(0, null)
  }
}

interface AppLifecycleListener {
  fun appFrameCreated(commandLineArgs: List<String>) {}
}

/** Starter id to implementation class, as `appStarter` elements of META-INF/plugin.xml register them. */
private val registeredStarters: Map<String, String> by lazy {
  // Reads only the first plugin.xml on the classpath, whereas the platform collects appStarter
  // extensions from every loaded plugin.
  val document = CliResult::class.java.getResourceAsStream("/META-INF/plugin.xml").use {
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
  }
  val starters = document.getElementsByTagName("appStarter")
  (0 until starters.length).map { starters.item(it) as Element }
    .associate { it.getAttribute("id") to it.getAttribute("implementation") }
}

fun findStarter(key: String): ApplicationStarter? =
  registeredStarters[key]?.let { Class.forName(it).getDeclaredConstructor().newInstance() as ApplicationStarter }

fun getCommandNameFromExtension(starter: ApplicationStarter): String? =
  registeredStarters.entries.firstOrNull { it.value == starter.javaClass.name }?.key

class CommandLineProcessorResult(val future: Deferred<CliResult>)

object CommandLineProcessor {
  /** Hands the command line to the starter registered under its first argument. */
  fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CommandLineProcessorResult {
    val starter = args.firstOrNull()?.let { findStarter(it) }
    return CommandLineProcessorResult(getApplication().coroutineScope.async {
      if (starter != null && starter.canProcessExternalCommandLine()) {
        starter.processExternalCommandLine(args, currentDirectory)
      }
      else {
        // Fails with code 1 here; the platform instead opens such arguments as files or projects.
        CliResult(1, "No starter takes the command line: ${args.joinToString(" ")}")
      }
    })
  }
}
