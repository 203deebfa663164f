package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.asContextElement
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.getApplication
import com.intellij.util.Restarter
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.rdserver.ports.FixedHostPort
import com.jetbrains.rdserver.ports.HostPort

import java.lang.reflect.InvocationTargetException
import java.net.InetAddress

import kotlin.io.path.exists

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

internal object UnattendedStarterUtil {
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Per-slot shift applied to the keys in decryptString, selected by the first character of the entry
    private val keyShiftTable = intArrayOf(
        232, 246, 184, 244, 101, 157, 134, 243, 212, 6,
        226, 79, 213, 44, 211, 146, 209, 38, 207, 189,
        236, 163, 2, 206, 210, 234, 230, 8, 66, 168,
        55, 179, 23, 115, 156, 99, 47, 63, 17, 90,
        82, 130, 27, 122, 9, 100, 91, 131, 217, 192,
        255, 65, 248, 185, 250, 96, 103, 149, 104, 21,
        25, 3, 16, 89, 111, 30, 105, 141, 57, 224,
        198, 20, 169, 46, 94, 41, 225, 166, 205, 87,
        1, 95, 208, 154, 124, 219, 37, 0, 237, 45,
        158, 133, 69, 112, 202, 152, 167, 183, 49, 138,
        83, 142, 54, 119, 42, 53, 12, 97, 135, 203,
        68, 80, 182, 116, 137, 247, 51, 60, 139, 143,
        26, 148, 127, 73, 35, 215, 106, 194, 178, 190,
        36, 128, 48, 193, 33, 136, 107, 160, 144, 64,
        123, 174, 7, 4, 67, 214, 239, 43, 140, 171,
        34, 188, 125, 126, 200, 229, 120, 78, 147, 172,
        242, 159, 151, 59, 19, 117, 216, 181, 227, 86,
        11, 197, 164, 254, 10, 170, 29, 56, 110, 118,
        31, 28, 62, 77, 71, 153, 252, 32, 108, 18,
        253, 84, 58, 195, 145, 92, 14, 132, 176, 114,
        222, 61, 249, 93, 199, 24, 177, 109, 240, 150,
        221, 81, 70, 52, 72, 161, 121, 98, 228, 15,
        173, 88, 39, 175, 102, 245, 251, 180, 76, 113,
        204, 187, 233, 13, 238, 220, 201, 162, 231, 40,
        218, 186, 155, 85, 129, 22, 74, 5, 223, 191,
        165, 241, 196, 50, 75, 235
    )

    init {
        // The string table is stored as two blocks of length-prefixed chunks
        val strings = arrayOfNulls<String>(29)
        var count = 0
        var data = "\u00c6\u00c2I\u0097\u00a2>\u0015\u0014\u008e%.\u0096\u0012\u0011\u00ca\u00fb\u00fd\u00ff\u00b3\u009f\u0004\u0003\u00be\u00d7?\u0011\u00bd\u00cal\u00a8\u00f3+t\u00123\u000d\u0010R8v\u00f7o\u000f\u0015J\u00b8?\u0001bw\u00a7\u00cdp\u00b0n3w\u0003\u00c6\u009b\u00bf\u008cI\u007f\u00b9\u0007|KRfm\u00b5\u0089\u0001\u0008(R9\u008apB`\u009b9\u00f8\u00e8\u00cdb\u00db`\u00bf\u00ae\u00f8X\u0087\u00f6\u00a6lt\u000eWR\u00fe\u0010\u0082k\u00849\u00bd1\u00c5\u0019\u0086\u00e1\u0004\u00e3\$`\"j\u00e1l\u00fb{\u0082{/\u008c]\u008e\u00e1\u00eav<\u00fb\u00e2\u0001\u0012v\u00c5g\u00eb?\u00ca\u00f8\u00ea\u00c4\u008f:\u000b0!R\u0012{ \u00cbSd\u000a\u00c2\u00b8\u0093\u00f3\u00fbU=)>\u008bQ\u0015\u0004Y\u00fb\u008f>\u000fAf\u0089\u00e3\u00d3]*y\u007f\u009b\u008bI\u001b\u00b5\u0097\u0005@\u0098\u00e55\u008a\u0015\u00a54 \u0081*K\u0019\u00f0\u00b7\u00b6\u0084ba\u00b81x\u00a5\u00d6'\u00c2\u00b4\u0005~\u009d\"\u0095r\u0001\u0008\u0001\u0008\u0001\u0008\u0003/|\u009c\u0002e\u00f0\u0002?v\u000b;\u0013&\u0096\u0012N\u00da8\u009e\u00b5\u00ed\$UL\u001fFh\u0004LS\u00a5\u00cdE\u008b\u00b0\u00b2\u009e\u0081qx\u00e0\u00d4\u00f0\u00bdjy\u009d^\u00abP\u00e7\u0084\u0018\u00c5>\u00c4\u008b\u00c0\u0001\u0008"
        var dataLength = data.length
        var chunkLength = 25
        var pos = -1
        var mask = 16
        var secondBlock = false
        while (true) {
            pos++
            strings[count++] = unmask(data.substring(pos, pos + chunkLength), mask)
            pos += chunkLength
            if (pos < dataLength) {
                chunkLength = data[pos].code
                continue
            }
            if (secondBlock) {
                break
            }
            data = "O\u008d\u00e3r(zja\u008e\u00af!F\u00ad\u00e1\u00fe\u009bpub\u0014G\u00ce\u007f\u0083\u00daP\u00aa\u0092\u001b\u0001xtJ^\u0017\u0086\u00b6\u00a3nL#(\u00f7\u001a\u0090\u00041,,F\u0007\u00a3\u000b[\u00cey\u00e8m0_\u00b7\u00e0Y\u000e\u001a\u0083-\u00de\u00e84l\u00b5\u00e7\u00d5C(\u00b4V\u00a2\u009c\u0084\u009c\u00de\u0087\u0085\u000e\u0008\u00bb\\\u00fc\u00f1\u00ba8\u00c1\u00bd\u0095\u00fd{+\u00f8P\u0007\u001aD\u00ffV\u00e8\u0007\u00c5\u009f\u0097\\\u00e0\u00ba^"
            dataLength = data.length
            chunkLength = 4
            pos = -1
            mask = 56
            secondBlock = true
        }
        encryptedStrings = strings
        decryptedStrings = arrayOfNulls(29)
    }

    private val logger = com.intellij.openapi.diagnostic.logger<UnattendedStarterUtil>()

    /**
     * Set when [premain] has overridden the New UI value for this session
     */
    private var needsToStoreNewUiInStart: Boolean = false

    internal fun premain() {
        val stringKey = 119424790315987L
        val arguments = ReflectiveCalls.packArguments(decryptString(-1070317497, 1070309842, stringKey.toInt()))
        val method = ReflectiveCalls.resolveMethod(4670451735615871301L, stringKey)
        val propertyValue = try {
            method.invoke(null, *arguments) as String?
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        var newUi = UnattendedHostManager.toBooleanWithNumerics(propertyValue)
        if (newUi != null) {
            logger.info(decryptString(-1070317498, 1070333000, stringKey.toInt()) + newUi +
                        decryptString(-1070317499, -1070302895, stringKey.toInt()))
        } else if (!PathManager.getConfigDir().resolve(decryptString(-1070317500, -1070314517, stringKey.toInt())).exists()) {
            logger.info(decryptString(-1070317502, 1070308563, stringKey.toInt()))
            newUi = true
        }

        if (newUi != null && newUi != ExperimentalUI.isNewUI()) {
            NewUiValue.overrideNewUiForOneRemDevSession(newUi)
            needsToStoreNewUiInStart = true
        }

        UnattendedHostManager.getInstance().setUnattendedMode(true)
    }

    private fun setupInitialConfiguration() {
        val stringKey = 39546176140721L
        logger.info(decryptString(-1882720733, -1882729051, stringKey.toInt()))

        if (UnattendedHostManager.shouldTrustAllProjects) {
            val trustArguments = ReflectiveCalls.packArguments(
                decryptString(-1882720734, 1882741887, stringKey.toInt()),
                decryptString(-1882720723, -1882720658, stringKey.toInt()))
            val trustMethod = ReflectiveCalls.resolveMethod(-1109360504027969094L, stringKey)
            try {
                trustMethod.invoke(null, *trustArguments)
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }

        val tipsOnStartupArguments = ReflectiveCalls.packArguments(
            decryptString(-1882720724, 1882731188, stringKey.toInt()),
            decryptString(-1882720721, 1882734494, stringKey.toInt()))
        val tipsOnStartupMethod = ReflectiveCalls.resolveMethod(-1109360504027969094L, stringKey)
        try {
            tipsOnStartupMethod.invoke(null, *tipsOnStartupArguments)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }

        val updatesCheckArguments = ReflectiveCalls.packArguments(
            decryptString(-1882720722, 1882748261, stringKey.toInt()),
            decryptString(-1882720727, 1882731146, stringKey.toInt()))
        val updatesCheckMethod = ReflectiveCalls.resolveMethod(-1109360504027969094L, stringKey)
        try {
            updatesCheckMethod.invoke(null, *updatesCheckArguments)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    internal fun stripRemoteDevArguments(args: List<String>): Array<String> {
        val parser = DefaultParser()
        val defaultOptions = buildCommonRemoteModeCliOptions()
        return parser.parse(defaultOptions, args.toTypedArray(), true).args
    }

    /**
     * Starts the unattended host.
     *
     * @param defaultPort port that will be used if [args] don't have any port number set
     * @param overrideOptionSet default set of options can be overridden. Set [args] in accordance with this set
     */
    internal suspend fun start(defaultPort: HostPort, args: List<String>, overrideOptionSet: Options? = null) {
        val stringKey = 114650228903476L
        val isHeadless = getApplication().isHeadlessEnvironment
        if (isHeadless) {
            IconManager.activate(null)
        }

        setupInitialConfiguration()
        CustomInstallPathHelper.checkPath()
        if(needsToStoreNewUiInStart) {
            withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
                logger.info("Store modified New UI state.")
            }
        }

        // parse command line arguments
        val commandLineParser = DefaultParser()
        val optionSet = overrideOptionSet ?: buildCommonRemoteModeCliOptions()
        val parsedCommandLine = commandLineParser.parse(optionSet, args.toTypedArray(), overrideOptionSet == null)

        val port: HostPort = parsedCommandLine.getOptionValue('p')?.let { FixedHostPort(it.toInt()) } ?: defaultPort
        val host: InetAddress? = parsedCommandLine.getOptionValue('l')?.let { InetAddress.getByName(it) }
        val mainAppArgs = mutableListOf(decryptString(371903920, -371894287, stringKey.toInt()))
        // pass them over when restart is needed
        parsedCommandLine.getOptionValue('l')?.let {
            mainAppArgs.addAll(listOf(decryptString(371903921, 371915247, stringKey.toInt()), it))
        }
        parsedCommandLine.getOptionValue('p')?.let {
            mainAppArgs.addAll(listOf(decryptString(371903922, 371895181, stringKey.toInt()), it))
        }
        Restarter.setMainAppArgs(mainAppArgs)

        // start the unattended host
        UnattendedHostManager.getInstance().initUnattendedMode(host, port)
        val directLink = UnattendedHostManager.getInstance().remoteDevDirectLink()!!
        println(decryptString(371903923, -371895522, stringKey.toInt()) + directLink)
        logger.info(decryptString(371903924, 371894171, stringKey.toInt()) + directLink)
    }

    internal fun buildCommonRemoteModeCliOptions(): Options {
        val stringKey = 40435735281072L
        val options = Options()

        val portOption = Option
            .builder("p")
            .longOpt(decryptString(-1381810638, 1381805445, stringKey.toInt()))
            .desc(decryptString(-1381810637, 1381825726, stringKey.toInt()))
            .hasArg()
            .argName(decryptString(-1381810628, 1381803518, stringKey.toInt()))
            .build()
        options.addOption(portOption)

        val listenAddressOption = Option
            .builder("l")
            .longOpt(decryptString(-1381810627, -1381794501, stringKey.toInt()))
            .desc(decryptString(-1381810626, 1381817225, stringKey.toInt()))
            .hasArg()
            .argName(decryptString(-1381810625, -1381821190, stringKey.toInt()))
            .build()
        options.addOption(listenAddressOption)

        return options
    }

    // Removes the per-character mask from one chunk of the string table
    private fun unmask(chunk: String, mask: Int): String {
        val chars = chunk.toCharArray()
        val pattern = intArrayOf(96, 24, 53, 9, 6, 96, 7)
        var j = 0
        do {
            chars[j] = (chars[j].code xor (mask xor pattern[j % 7])).toChar()
            j++
        } while (j < chars.size)
        return String(chars).intern()
    }

    // Decrypts an entry of the string table on first use and caches the result
    private fun decryptString(index: Int, seed: Int, key: Int): String {
        val slot = (index xor key xor 0x394) and 0xffff
        if (decryptedStrings[slot] == null) {
            val chars = encryptedStrings[slot]!!.toCharArray()
            val shift = keyShiftTable[chars[0].code and 0xff]
            val mixed = seed xor key
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            decryptedStrings[slot] = String(chars).intern()
        }
        return decryptedStrings[slot]!!
    }
}
