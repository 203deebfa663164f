/*
 * Starts the IDE as an unattended remote-development host that is driven by command-line options.
 * premain and start first run shared setup from UnattendedStarterUtil and then hand over to
 * IdeStarter. openProjectIfNeeded passes the launch arguments to processExternalCommandLine, which
 * parses them with Apache Commons CLI, starts unattended mode on a port and address, logs and
 * prints join links, and then either opens a project or holds back the welcome frame. A startup
 * failure becomes a CliResult with exit code 3, and that nonzero code makes openProjectIfNeeded
 * schedule an application exit. Log and console text comes from a companion string table that is
 * unpacked once at class initialization and decoded lazily, one slot at a time.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.ide.getCommandNameFromExtension
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.getApplication
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.connections.TcpControllerHost
import com.jetbrains.rdserver.ports.FixedHostPort
import com.jetbrains.rdserver.ports.HostPort
import com.jetbrains.rdserver.ports.HostPorts
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.ParseException
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Paths
import kotlin.io.path.absolutePathString

open class UnattendedHostStarter : IdeStarter() {
  /**
   * Subclasses override this to true to get the extra warning in start; it has no other effect
   * here.
   */
  protected open val isLegacy: Boolean get() = false
  /**
   * Final, so no subclass can turn this starter into a headless one.
   */
  final override val isHeadless: Boolean get() = false

  override fun premain(args: List<String>) {
    // Runs the shared unattended setup before the base IdeStarter premain, so that setup is in
    // place before the platform does its own early initialization.
    UnattendedStarterUtil.premain()

    super.premain(args)
  }

  override suspend fun start(args: List<String>) {
    val key = 49220566829136L.toInt()
    // Only legacy subclasses reach this warning, which embeds the command name resolved from this
    // starter's extension registration.
    if (isLegacy) {
      logger.warn(
        "${decryptString(-241613715, 241617702, key)}${getCommandNameFromExtension(this)}" +
        decryptString(-241613714, -241621855, key)
      )
    }

    // Receives the same defaultPort and cliOptions that processExternalCommandLine uses later, and
    // runs before super.start boots the application.
    UnattendedStarterUtil.start(defaultPort, args, cliOptions)
    super.start(args)
  }

  override suspend fun openProjectIfNeeded(args: List<String>, app: Application,
                                           cs: CoroutineScope,
                                           publisher: AppLifecycleListener) {

    // Fires appFrameCreated inside a telemetry span so its duration is recorded; listeners run
    // synchronously here.
    span(decryptString(741518701, 741538121, 89514966851925L.toInt())) {
      publisher.appFrameCreated(args)
    }
    // The usage event is launched on the given scope, so it does not delay command-line
    // processing.
    cs.launch {
      LifecycleUsageTriggerCollector.onIdeStart()
    }

    // Passes the launch arguments through the same path as an external command line; a null
    // current directory means relative project paths resolve against the process working directory
    // in ensureAbsolutePath.
    val result = processExternalCommandLine(args, null)

    val joinLink = UnattendedHostManager.getInstance().remoteDevDirectLink()!!
    // The hook runs only on success (exit code 0) and is bound to the application lifetime, so
    // anything it registers ends when the application shuts down.
    if (result.exitCode == 0) {
      onConnectionInitialized(getApplication().lifetime, joinLink)
    }

    val message = result.message
    // Success results are plain OK with no message; for failures the message holds the full error
    // text and stack trace, which is echoed to stdout as well as the log.
    if (message != null) {
      logger.info(message)
      println(message)
    }

    if (result.exitCode != 0) {
      // A nonzero code, such as 3 from reportStartupException or a help/usage error, schedules
      // exit(force = true, exitConfirmed = true, restart = false) on the UI thread, so the host
      // shuts down without a confirmation prompt.
      getApplication().invokeLater {
        getApplication().exit(true, true, false)
      }
    }
  }

  /**
   * Hook for subclasses, called once after a successful start with the application lifetime and
   * the direct join link; the default does nothing.
   */
  protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) {}

  /**
   * Reports that this starter can accept command lines, which processExternalCommandLine then
   * handles.
   */
  override fun canProcessExternalCommandLine(): Boolean = true
  /**
   * Fallback port when -p is absent; it is also passed to UnattendedStarterUtil.start.
   */
  open val defaultPort: HostPort get() = HostPorts.DEFAULT
  /**
   * Parses the arguments, starts unattended mode, publishes links, and opens a project or
   * postpones the welcome frame. It returns CliResult.OK on success, a help/usage result on bad
   * options, and exit code 3 via reportStartupException when initialization or any later step
   * throws; an error() on too many positional arguments propagates to the caller instead.
   */
  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val key = 27317343236492L
    val parser = DefaultParser()
    val commandLine =
      try {
        parser.parse(cliOptions, args.toTypedArray())
      }
      catch (e: ParseException) {
        // An unparsable argument list prints usage and returns an error result without touching
        // unattended mode.
        return printHelpAndExitWithError(decryptString(-1351238218, -1351230168, key.toInt()), cliOptions)
      }

    // When this option is present the method prints usage and returns before any side effects,
    // even if other options are valid.
    if (commandLine.hasOption(decryptString(-1351238217, 1351232607, key.toInt()))) {
      return printHelpAndExitWithError(decryptString(-1351238216, -1351252315, key.toInt()), cliOptions)
    }

    logger.info(decryptString(-1351238215, -1351235092, key.toInt()))

    val unattendedHostManager = UnattendedHostManager.getInstance()

    // -p must be an integer, for example "5990" becomes FixedHostPort(5990); text such as "abc"
    // makes toIntOrNull return null, and the elvis return exits the whole method with the usage
    // error. With no -p, defaultPort is used.
    val port: HostPort = commandLine.getOptionValue('p')?.let {
      FixedHostPort(it.toIntOrNull() ?: return printHelpAndExitWithError(decryptString(-1351238218, -1351230168, key.toInt()), cliOptions))
    } ?: defaultPort
    // With no -l the address stays null and initUnattendedMode picks its own; a given value goes
    // through InetAddress.getByName, which may do a DNS lookup and throws UnknownHostException for
    // a name it cannot resolve.
    val listenAddr = commandLine.getOptionValue('l')?.let { InetAddress.getByName(it) }

    // Collects notes about values that were inferred rather than given, and hands them to
    // prettyPrintLinks to print beside the links.
    val errors = ArrayList<String>()
    val sshLinkHostAndError = getSshLinkHost(commandLine)
    sshLinkHostAndError.error?.let { errors.add(it) }
    val sshLinkUserAndError = getSshLinkUser(commandLine)
    sshLinkUserAndError.error?.let { errors.add(it) }
    // Non-numeric text here also returns the usage error through the non-local return inside let.
    val sshLinkPort = commandLine.getOptionValue(decryptString(-1351238214, 1351231229, key.toInt()))?.let {
      it.toIntOrNull() ?: return printHelpAndExitWithError(decryptString(-1351238218, -1351230168, key.toInt()), cliOptions)
    }
    // Without an explicit SSH port, the standard port 22 is used and a note about it is added to
    // errors.
    val sshPort = if (sshLinkPort == null) {
      val missingPortMessage = decryptString(-1351238213, -1351223363, key.toInt())
      logger.trace(missingPortMessage)
      errors.add(missingPortMessage)
      22
    }
    else {
      commandLine.getOptionValue(decryptString(-1351238212, -1351238652, key.toInt()))?.toInt()!!
    }

    // Set when the option is given or no project path argument is present
    val noProject = commandLine.hasOption(decryptString(-1351238211, 1351250874, key.toInt())) || commandLine.args.size <= 1

    // Positional arguments hold at most index 0 plus the project path at 1 and the link at 2; a
    // fourth throws IllegalStateException, which no catch in this method handles.
    if (commandLine.args.size > 3) {
      error(decryptString(-1351238210, -1351253108, key.toInt()))
    }

    // Both positions are optional; getOrNull yields null when they are absent, and
    // ensureAbsolutePath passes that null through.
    val projectPath = ensureAbsolutePath(commandLine.args.getOrNull(1))
    val projectLink = ensureAbsolutePath(commandLine.args.getOrNull(2))

    // This is the step that opens the listening endpoint; its address and join token are logged
    // just below.
    val unattendedTcpAddressWithToken =
      try {
        unattendedHostManager.initUnattendedMode(listenAddr, port)
      }
      catch (e: Throwable) {
        // Failures here, including bind or lookup errors, end the command with exit code 3 before
        // any links are printed.
        return reportStartupException(e)
      }

    // The PID goes to stdout as well as the log, so a process that launched the host can read it
    // from the console.
    val pid = ProcessHandle.current().pid()
    val pidMessage = "${decryptString(-1351238239, 1351222067, key.toInt())}$pid"
    println(pidMessage)
    logger.info("${decryptString(-1351238238, 1351245797, key.toInt())}$pid")

    logger.info("${decryptString(-1351238237, 1351224902, key.toInt())}${unattendedTcpAddressWithToken.address.second}")
    logger.info("${decryptString(-1351238236, -1351237517, key.toInt())}${unattendedTcpAddressWithToken.joinToken}")

    // Non-null is asserted because initUnattendedMode has just succeeded; the same link is printed
    // in both branches below.
    val joinLink = unattendedHostManager.remoteDevDirectLink()!!
    logger.info("${decryptString(-1351238235, 1351232782, key.toInt())}$joinLink")

    val homePath = PathManager.getHomePath()

    logger.info("${decryptString(-1351238233, 1351251981, key.toInt())}$homePath")
    // Without a project path only the join link is printed; the HTTP and Gateway links need a
    // project path for SshLinkConnectionDetails.
    if (projectPath == null) {
      logger.info(decryptString(-1351238229, -1351242428, key.toInt()))
      prettyPrintLinks(joinLink, null, null, errors)
    }
    else {
      logger.info("${decryptString(-1351238232, 1351247151, key.toInt())}$projectPath")
      // Host and user are either the given options or detected or fallback values from
      // getSshLinkHost and getSshLinkUser, so both are always non-null here.
      val connectionDetails =
        SshLinkConnectionDetails(
          homePath,
          projectPath,
          sshLinkHostAndError.value,
          sshPort,
          sshLinkUserAndError.value,
        )
      val httpUrl = RemoteDevProtocolUtil.createHttpUrl(connectionDetails.toParams())
      logger.info("${decryptString(-1351238231, 1351229754, key.toInt())}${httpUrl}")
      val gatewayLink = RemoteDevProtocolUtil.createGatewayUrl(connectionDetails.toParams())
      logger.info("${decryptString(-1351238230, -1351223795, key.toInt())}$gatewayLink")

      // Registers both URLs with the TCP controller so it holds the same links that are printed
      // next.
      TcpControllerHost.getInstance().trackConnectionUrl(httpUrl, gatewayLink)

      prettyPrintLinks(joinLink, httpUrl, gatewayLink, errors)
    }

    // Everything from here on, including opening the project, reports any Throwable through
    // reportStartupException with exit code 3.
    try {
      val flagArguments = ReflectiveCalls.packArguments(decryptString(-1351238228, -1351234605, key.toInt()))
      // Static method resolved by id and invoked with a null receiver; its String result is read
      // as a flag.
      val flagMethod = ReflectiveCalls.resolveMethod(3643327841237723930L, key)
      val flagValue =
        try {
          flagMethod.invoke(null, *flagArguments) as String?
        }
        catch (e: InvocationTargetException) {
          // Unwraps the reflective wrapper so the real cause reaches the outer catch and is
          // reported.
          throw e.targetException
        }
      // Only an explicit true from toBooleanWithNumerics shows the dialog; false or null skips it.
      if (UnattendedHostManager.toBooleanWithNumerics(flagValue) == true) {
        // invokeAndWait blocks this coroutine until the dialog call returns on the UI thread, so
        // the project opening below waits for it.
        getApplication().invokeAndWait {
          val dialogKey = 110623528296756L.toInt()
          MessagesService.getInstance().showMessageDialog(
            null,
            null,
            decryptString(1944333630, -1944347120, dialogKey),
            decryptString(1944333631, 1944335898, dialogKey),
            arrayOf(decryptString(1944333629, 1944328832, dialogKey)),
            icon = null,
            doNotAskOption = null)
        }
      }

      // noProject is also true when the project argument is missing, so both conditions guard
      // against a null path.
      if (!noProject && projectPath != null) {
        // Status renewal starts before the project opens, so it is already running while the
        // project loads.
        UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()

        val project = unattendedHostManager.openProject(projectPath)

        // Stores the optional link argument on the project (null when not given) for later lookup
        // through the key.
        project.putUserData(UnattendedHostManager.UNATTENDED_HOST_PROJECT_LINK_KEY, projectLink)

        logger.info("${decryptString(-1351238227, 1351227398, key.toInt())}$projectPath${decryptString(-1351238226, 1351228892, key.toInt())}${project.basePath}")
      }
      else {
        // With no project to open, the welcome frame is held back on the UI thread instead of
        // being shown.
        getApplication().invokeLater {
          // Postpone showing the Welcome frame
          LuxHostService.getInstance().postponeWelcomeFrameShowing()
        }
      }

      return CliResult.OK
    }
    catch (e: Throwable) {
      return reportStartupException(e)
    }
  }

  /**
   * Returns the SSH host from its option with no error; otherwise it detects the address and
   * returns it with a note saying it was inferred. If detection throws, the note stays null and a
   * fixed fallback string is used.
   */
  private fun getSshLinkHost(commandLine: CommandLine): OptionWithError {
    val key = 66490955020367L.toInt()
    var result = commandLine.getOptionValue(decryptString(-566315951, -566316704, key))
    if (result != null) {
      return OptionWithError(result)
    }
    var error: String? = null
    try {
      // IllegalStateException is logged as a warning with only its message; any other Throwable is
      // logged as an error with its stack.
      result = getSshHostAddress()
      error = "${decryptString(-566315952, -566310819, key)}$result${decryptString(-566315945, 566298001, key)}"
      logger.trace(error)
    }
    catch (e: IllegalStateException) {
      logger.warn("${decryptString(-566315946, 566306796, key)}${e.message}")
    }
    catch (e: Throwable) {
      logger.error(decryptString(-566315947, 566304125, key), e)
    }

    // Reached when getSshHostAddress threw, so the fallback value always has a null error.
    if (result == null) {
      result = decryptString(-566315948, 566313954, key)
    }

    return OptionWithError(result, error)
  }

  /**
   * Works like getSshLinkHost, but for the SSH user name detected through getUserName.
   */
  private fun getSshLinkUser(commandLine: CommandLine): OptionWithError {
    val key = 6736139268938L.toInt()
    var result = commandLine.getOptionValue(decryptString(-1630552226, -1630553704, key))
    if (result != null) {
      return OptionWithError(result)
    }
    var error: String? = null
    try {
      result = getUserName()
      error = "${decryptString(-1630552225, -1630558664, key)}$result${decryptString(-1630552228, -1630565396, key)}"
      logger.trace(error)
    }
    catch (e: IllegalStateException) {
      logger.warn("${decryptString(-1630552227, -1630546640, key)}${e.message}")
    }
    catch (e: Throwable) {
      logger.error(decryptString(-1630552230, 1630550080, key), e)
    }

    if (result == null) {
      result = decryptString(-1630552229, -1630568006, key)
    }

    return OptionWithError(result, error)
  }

  /**
   * Process-cancel and other control-flow exceptions are logged as a message only, without passing
   * the exception object to the logger; any other Throwable is logged with its stack.
   */
  private fun logStartupException(t: Throwable) {
    val key = 90088727132229L.toInt()
    when (t) {
      is ProcessCanceledException -> logger.error(decryptString(-1788103593, -1788108371, key))
      is ControlFlowException -> logger.error(decryptString(-1788103594, 1788090764, key))
      else -> logger.error(decryptString(-1788103607, -1788095368, key), t)
    }
  }

  /**
   * Prints the error between two marker lines on stderr, logs it, and returns exit code 3 with the
   * same text. openProjectIfNeeded echoes that text and exits the application because the code is
   * nonzero.
   */
  private fun reportStartupException(e: Throwable): CliResult {
    val key = 39614106407514L.toInt()
    val errMsg = e.message
    val errTrace = e.stackTraceToString()

    val msg = "${decryptString(-1623056809, 1623038317, key)}$errMsg${decryptString(-1623056812, -1623051838, key)}$errTrace"
    System.err.println(decryptString(-1623056811, 1623042354, key))
    System.err.println(msg)
    System.err.println(decryptString(-1623056814, 1623033848, key))

    logStartupException(e)
    return CliResult(3, msg)
  }

  companion object {
    // Encrypted string table and the cache of decoded entries
    private val encryptedStrings = arrayOfNulls<String>(59)
    /**
     * Lazily filled cache parallel to encryptedStrings; each slot is decoded at most once and
     * reused.
     */
    private val decodedStrings = arrayOfNulls<String>(59)

    init {
      // The first call fills slots from index 0 and returns how many it wrote, and the second call
      // continues from that count, so the two together fill the table in order.
      val count = unpackStrings("e\u000b=\u0018\u0005\u0010\u00fd_\u00f4\u0097\u0017\\2\u00cd\u0003I\u00bb\u009a\u00c3\u00a3\u001d\u00fbf/\u00a7\u00be\u00b5\u008a\u00a3\u009c\u00e8\u00fa/\u0018\u0001e\u000f\u00eeM\u0006\u009f^(\u00887K\u00bb)\u00b8\u00ac-\u0011\u0001e\u001d\u00bc84*\u00d8\u00a6\u00abD\u00e9b\u000d\u0087\u00a8_C\u00ad\u00cb\u0011\u00a0t\u00e95Ji\u00c4;\u00e1\u00fa\u0007\u0004\u001c\u00a5l\u0003\u000e\u008aT\u0084\u00d62\$\u00c0\u00bdB\u00af\u0011\u00ddl\u0081\u0013\u0008\u00f2\u00a1\u00bf\u0007m\u00db4&-E\u0016\u001fi\u00bc\u00f8OH\u0002\u000d\u0091\u00a5\u00a1\u008a\u00af\u0084h\u00a5Z\$\u00a2\u001a\u0096\"\u0011\u00d4\u00b5\u008d\u0009\u00c8\u00bc,\u00cd\u0015\u00fc<]\u0089\"\u00bf\u00c6\u008a\u0001\u00b2\u0090\u00c5\u008a7\u00ba\u00ae\u00bf\u0090_\u00b8.\u009a\u00eeq\u000d:Y\u00d4\u0015\u0001w\u00bd\u00db\u00e0\u00eb\u00f5\u00e3|\u000at\u000f\u00e6\u001d\u00b4\u0086\u00d2-\u00c7\u00fe\u0012V\u00cd\u009d\u0015\u00ce\u00d3eT\u00f6[\u0086\u00d3\u00ad\u008e\u0011\u00a6y\u000a\u0001e\u0001e\u000aD\u0098\\\u00eb\$\u00e3\u00fbx\u00fc\u0005\u0011\u00ca\u008c\u00c9*a\u00bc\u001d\u000e\u0086j3\u00f3\u0088Yf\u00ecj\u0012<\u00f8\u00d7!\u0010\u0084\u00b0G\u00ec\u008dwix\u00ec^H\u00db\u001b\u000c\u00fd\u00803\u00f2\u0090\u00bdK<W\u0009\u00170\u000bR\u0083\u00c6\u0092.\u00a9\u009a\u00a0\u00a5k\u009c\u0001e\u000b\$%NM\u00bb\$ \u0094\u00f8\u00b4T\u000e\u0004\u00fbS'\u001f\u0094L\u00a7\u00daW_]\u001f\u00fc\u000b\u00f4\u00dcm\u001b\u00c1ag\u00b9\u001aHk\u000dE~\u000cE9!\u00b6\u00a8B|i\u0084?\u0015\u00ab\u00d04\u00e6B\u00f9\u000c\u00c2\u001c\u0003\u00a2x%\u0017\u009b\u00e1\u0097\u007f\u009d\u00faw\u001e-\u00fd\u00f9f\u0094g\u0014[\u009d\u0001Z)\u00fcE\u0097\u00dd\u00fe*1\u00f9\u000dl\u00f2\u009eJ\u00c3\u00f4B\u00a6\u0017\u0008*\u0007\u0096\u00b8\u00a7g[\u00d9\u0014\u0090\u0095\u00a0[\u0096\u00f3\u0007\u0081\u00f1\u001dul\u00b2\u00a2\u00f5\u00c8R2\u00187\u0001e\u0001e\u0001e\u000dai\u00bf\u0013l\u00b7\u0010\u00c3U\u00f0C\u009a\u00aa!8t\u0090\u0099\u00adJ(|_\u0007\u00aed\u0017\u00a3k\u00fa\u00ef\"\$\u00a74g\u001ec(\$\u00ed\u00c1\u0015\u0092g\u00df\u00d2\u0001u\u0019:\u00f7\u0093\u0006\u00ddo\u00e9\u00de~\u00b0\u008e>\u00d8\u00a1V\u0089Du\u00aaW.\$\u00f0\u00c1\u0093!J\u0016H\u00ed\u00ba\u000c\u00ac\u0007\u0007\u00dc\u0008H\u00a9\u00b7\u00b6\u0092\u001f\u00d2=\u00f1\u00f0\u0085\u008c@i\u00a7\u0082\u00a6c\u0097\u0007\u00b3\u00c8\u0009r\u00cd*T\u00b4\u009b\u000a\u007fn\u000d\u00124\u00d1\u00b8\u00a1\u00c2\u00a9mb8\u00b9+l!6\u00bbQ`\u0095u/\u009b\u00bf\u00e6\u00ae\u00f0\u008e\u00e5\u009e2Q;\u00f3\u0084\u00ce\u0003A\u00ef\u00c3\u00b5\u0090\u00f3\u00ba\u00d4\u0092\u0017l\u0001\u00d3\u0016?\u00e3\u009b\u001d\u0008\u00c5Vl;\u008b\u00c9\u00b4i\u00ec}\u00f4\u0084\u00f9\u00d6\u00e7ke\u001e\u00b0\u00fe\u0017\u00f0Q\u00af\u00d1s\u00a8R\u00fd\u0099\u0017\u008da\u00d5\u00e5:b\u00ec\u001b;\u00ed?\u00dc\u009c\u00fd\u00c4ki\u00042\u001c\u001e\u00e2\u0014#\u0019\u00da\u00a5\u00f0\u00c9\u0086\u00d8\u0000\u00b8\u00e4\u00e8\u00d6J\u00a1\u00be\u0014\u00ba\u00bc\u00e6\u0017\u001f\u00ae]S\u0000\u0017\u0098\u0003\u00c3\u00c3\u009c\u0087\u00d3\u00a8P\u000ad\u00f4W\u00e6W\u00dd\u00ad\u001f\u0018\u00e2{\u0085\u00c4\u001b\u001e\u00d4\u00dc\u00f0|\u000c\u00f0\u0085\u00f2T\$\u00c1\u00d5-\u0089:\u0001=e\u00efi\u00bfK\u00a6\u00b6\u000fW\u00eaT\u00db!\u0006\u00bc!U\u0094\u001fS\u0099\u00c05\u000f\u00c7\u00bf1\u00a9\u00c8\u0098-&\u000etTC\u0096O\u000b'~CM\u0002\\f\u00d3Ht\u00d6\u001f\u00dczO\u00d9\u00d9]~/\u000d\u00ca2\u00d0\u00dc\u009c0\u00ee\u009e<\u00117\u0097'\u0088T\u0014T\u0000\u00e0\u001e\u000b\u00f8\u00e3u\u0089\u0098i\u0080wq\u00a2\u001e\u00b9\u0081Qa\u00f5k\u00a6\u00a2\u00dd\u0018\u00d9\u00b6{\u00e6D\u00c9\u00f6\u0084\u0005\u0004~\"S1", 4, 49, encryptedStrings, 0)
      unpackStrings("V\u0019\u0008\u00f7\u00ad\u001e.\u00b0\u00be\u00fc\u0011\u00f6\u00e3\u0016\u0009\u00bdu\u00b2\u0080~p\u0001\u0090\u00fb\u00dev^\u000b(\u00a3VXD.N\u009ana=\u00cd\u00ca\u00f4a\u000f\u00ea&\u00ba\u0082cdu\u00a4.a\u00bd\u0081W\u008f\u0099\u0001y\u000fLX\u00a1<\u008d\u00cb\u00ebQ\u00d6\u00cd\u00afd\u00b9\u0017D\u0003\u00f3{U", 43, 45, encryptedStrings, count)
    }

    /**
     * Declared after init so the table is already filled; companion initializers run in textual
     * order, and moving these above init would reach a null slot and throw at the !! in
     * decryptString.
     */
    @JvmField
    val cliPrefix: String = decryptString(-544194374, 544203428, 25027318631615L.toInt())

    @JvmField
    val canonicalCommandName: String = decryptString(-544194375, -544210860, 25027318631615L.toInt())

    /**
     * Protected and JvmStatic so subclasses log under this class's logger.
     */
    @JvmStatic
    protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)

    /**
     * Shared option set used by start, processExternalCommandLine and the help output.
     */
    val cliOptions = buildNoLobbyStarterCliOptions()

    private const val RENEW_TIMEOUT = 300000L

    /**
     * Resolves a relative path against the process working directory, without normalizing it; null
     * stays null.
     */
    private fun ensureAbsolutePath(path: String?): String? {
      path ?: return null
      return Paths.get(path).absolutePathString()
    }

    // Splits length-prefixed chunks of the packed data and XORs each chunk with the seed and a position mask
    private fun unpackStrings(packed: String, firstLength: Int, seed: Int, target: Array<String?>, start: Int): Int {
      // Each chunk is followed by one character whose code is the length of the next chunk.
      // position starts at -1, so the ++ at the top of each pass skips that length character (the
      // first pass lands on 0). For example, firstLength 4 reads chars 0..3, position becomes 4,
      // the length is read from char 4, and the next chunk starts at 5.
      var count = start
      var chunkLength = firstLength
      var position = -1
      while (true) {
        position++
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        for (index in chars.indices) {
          // The mask cycles with period 7 over the chunk. For seed 49, index 0 uses 49 xor 44 =
          // 29, and index 7 uses the same 29 again.
          val mask = when (index % 7) {
            0 -> 44
            1 -> 66
            2 -> 116
            3 -> 81
            4 -> 11
            5 -> 9
            else -> 100
          }
          chars[index] = (chars[index].code xor (seed xor mask)).toChar()
        }
        // The result is written at count, which must stay below the table size of 59; interning
        // lets equal texts share one instance.
        target[count++] = String(chars).intern()
        position += chunkLength
        // Returns when a chunk ends exactly at the end of the packed text, giving the next free
        // slot for the following call.
        if (position >= packed.length) {
          return count
        }
        chunkLength = packed[position].code
      }
    }

    // Decodes an entry of the encrypted string table and caches the result
    private fun decryptString(first: Int, second: Int, key: Int): String {
      // first, key and a constant are XORed and masked to 16 bits to pick a table slot; the
      // caller's arguments must yield an index below 59.
      val slot = (first xor key xor 0xffff8c3c.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The first character's low byte selects a shift value from this table, and that shift
        // offsets both starting keys below.
        val shift = when (chars[0].code and 0xff) {
          0 -> 8; 1 -> 106; 2 -> 120; 3 -> 9; 4 -> 234; 5 -> 237; 6 -> 171; 7 -> 89
          8 -> 131; 9 -> 202; 10 -> 246; 11 -> 204; 12 -> 210; 13 -> 29; 14 -> 79; 15 -> 86
          16 -> 218; 17 -> 80; 18 -> 161; 19 -> 229; 20 -> 104; 21 -> 10; 22 -> 109; 23 -> 73
          24 -> 224; 25 -> 90; 26 -> 177; 27 -> 253; 28 -> 111; 29 -> 157; 30 -> 205; 31 -> 60
          32 -> 82; 33 -> 93; 34 -> 3; 35 -> 230; 36 -> 173; 37 -> 156; 38 -> 180; 39 -> 52
          40 -> 190; 41 -> 255; 42 -> 134; 43 -> 250; 44 -> 217; 45 -> 61; 46 -> 136; 47 -> 150
          48 -> 26; 49 -> 196; 50 -> 181; 51 -> 113; 52 -> 240; 53 -> 199; 54 -> 55; 55 -> 35
          56 -> 215; 57 -> 16; 58 -> 94; 59 -> 14; 60 -> 239; 61 -> 159; 62 -> 123; 63 -> 223
          64 -> 18; 65 -> 139; 66 -> 39; 67 -> 1; 68 -> 36; 69 -> 211; 70 -> 203; 71 -> 88
          72 -> 53; 73 -> 41; 74 -> 30; 75 -> 225; 76 -> 43; 77 -> 220; 78 -> 48; 79 -> 125
          80 -> 75; 81 -> 81; 82 -> 59; 83 -> 72; 84 -> 133; 85 -> 56; 86 -> 44; 87 -> 33
          88 -> 102; 89 -> 174; 90 -> 38; 91 -> 137; 92 -> 27; 93 -> 127; 94 -> 69; 95 -> 37
          96 -> 118; 97 -> 4; 98 -> 24; 99 -> 40; 100 -> 54; 101 -> 149; 102 -> 20; 103 -> 165
          104 -> 143; 105 -> 47; 106 -> 68; 107 -> 45; 108 -> 221; 109 -> 151; 110 -> 66; 111 -> 170
          112 -> 248; 113 -> 124; 114 -> 135; 115 -> 5; 116 -> 209; 117 -> 164; 118 -> 244; 119 -> 184
          120 -> 236; 121 -> 67; 122 -> 182; 123 -> 252; 124 -> 32; 125 -> 65; 126 -> 212; 127 -> 110
          128 -> 185; 129 -> 57; 130 -> 152; 131 -> 153; 132 -> 121; 133 -> 87; 134 -> 46; 135 -> 95
          136 -> 201; 137 -> 116; 138 -> 216; 139 -> 77; 140 -> 114; 141 -> 163; 142 -> 231; 143 -> 193
          144 -> 155; 145 -> 242; 146 -> 19; 147 -> 167; 148 -> 105; 149 -> 49; 150 -> 176; 151 -> 98
          152 -> 142; 153 -> 243; 154 -> 198; 155 -> 17; 156 -> 7; 157 -> 42; 158 -> 96; 159 -> 28
          160 -> 172; 161 -> 194; 162 -> 122; 163 -> 132; 164 -> 145; 165 -> 58; 166 -> 76; 167 -> 63
          168 -> 141; 169 -> 178; 170 -> 64; 171 -> 200; 172 -> 191; 173 -> 31; 174 -> 148; 175 -> 2
          176 -> 226; 177 -> 101; 178 -> 23; 179 -> 206; 180 -> 11; 181 -> 115; 182 -> 208; 183 -> 6
          184 -> 15; 185 -> 241; 186 -> 195; 187 -> 233; 188 -> 126; 189 -> 103; 190 -> 140; 191 -> 207
          192 -> 97; 193 -> 92; 194 -> 62; 195 -> 108; 196 -> 192; 197 -> 168; 198 -> 188; 199 -> 232
          200 -> 100; 201 -> 179; 202 -> 186; 203 -> 129; 204 -> 247; 205 -> 25; 206 -> 189; 207 -> 158
          208 -> 175; 209 -> 219; 210 -> 51; 211 -> 235; 212 -> 160; 213 -> 222; 214 -> 154; 215 -> 228
          216 -> 130; 217 -> 238; 218 -> 183; 219 -> 78; 220 -> 245; 221 -> 119; 222 -> 99; 223 -> 83
          224 -> 85; 225 -> 147; 226 -> 187; 227 -> 0; 228 -> 251; 229 -> 117; 230 -> 74; 231 -> 128
          232 -> 70; 233 -> 21; 234 -> 34; 235 -> 112; 236 -> 50; 237 -> 214; 238 -> 249; 239 -> 12
          240 -> 227; 241 -> 13; 242 -> 107; 243 -> 138; 244 -> 213; 245 -> 254; 246 -> 84; 247 -> 144
          248 -> 22; 249 -> 162; 250 -> 169; 251 -> 71; 252 -> 197; 253 -> 166; 254 -> 91
          else -> 146
        }
        // The low byte of second xor key seeds the even positions and the next byte seeds the odd
        // positions, each reduced by shift modulo 256.
        val mixed = second xor key
        // Wraps into 0..255. For example, a low byte of 10 with shift 20 gives -10, which becomes
        // 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys, so each key depends only on the
        // characters of its own parity.
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            // Rotates the key right by 3 within 8 bits and mixes in the just-decoded character.
            // For example, key 1 rotates to 32 before the XOR, so every output character depends
            // on the ones before it.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        // Stored in the cache so later calls with the same slot skip decoding.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
