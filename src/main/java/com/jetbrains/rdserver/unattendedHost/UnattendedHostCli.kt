/*
 * Command-line helpers for the unattended host: its option set, a help-and-error path that returns
 * exit code 1 instead of exiting, the machine and user names used in ssh links, and a framed
 * printout of the join links. The name lookups throw only IllegalStateException, so callers handle
 * one exception type.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options
import java.net.InetAddress
import java.net.UnknownHostException

/** An option's value, and the warning to show when it was not given but guessed. */
class OptionWithError(val value: String, val error: String? = null)

/** The options of the host without a lobby: the common ones, help, no-project and the ssh-link ones. */
fun buildNoLobbyStarterCliOptions(): Options = UnattendedStarterUtil.buildCommonRemoteModeCliOptions().apply {
  /**
   * Options have long names only, so they are given with two dashes, such as --ssh-link-port 2222;
   * the three ssh-link options take one value each.
   */
  addOption(Option.builder().longOpt("help").desc("Print this usage").build())
  addOption(Option.builder().longOpt("no-project").desc("Open no project, even when a path is given").build())
  addOption(Option.builder().longOpt("ssh-link-host").hasArg().argName("host").desc("Host in the printed links").build())
  addOption(Option.builder().longOpt("ssh-link-user").hasArg().argName("user").desc("User in the printed links").build())
  addOption(Option.builder().longOpt("ssh-link-port").hasArg().argName("port").desc("SSH port in the printed links").build())
}

fun printHelpAndExitWithError(message: String, options: Options): CliResult {
  println(message)
  HelpFormatter().printHelp(
    "${UnattendedHostStarter.cliPrefix} ${UnattendedHostStarter.canonicalCommandName} [project path [project link]]",
    options)
  // The message goes both to standard output and into the result, so a caller in another process
  // also sees why it failed.
  return CliResult(1, message)
}

/** The name of this machine; IllegalStateException when it is unknown. */
fun getSshHostAddress(): String =
  try {
    InetAddress.getLocalHost().hostName
  }
  catch (e: UnknownHostException) {
    throw IllegalStateException(e.message, e)
  }

/** The name of the user who runs the host; IllegalStateException when it is unknown. */
fun getUserName(): String =
  System.getProperty("user.name")?.takeIf { it.isNotBlank() } ?: throw IllegalStateException("user.name is not set")

fun prettyPrintLinks(joinLink: String, httpUrl: String?, clientLink: String?, errors: List<String>) {
  val lines = buildList {
    add("Join link: $joinLink")
    httpUrl?.let { add("HTTP link: $it") }
    clientLink?.let { add("Client link: $it") }
    errors.forEach { add("Warning: $it") }
  }
  // The frame is as wide as the longest line: with only joinLink abc, the single line Join link:
  // abc has 14 characters, so 14 asterisks go above and below. The join line is always added, so
  // maxOf never sees an empty list.
  val rule = "*".repeat(lines.maxOf { it.length })
  println((listOf(rule) + lines + rule).joinToString("\n"))
}
