/*
 * Maps a dialog name received from an external command line to an IDE action: some names run an
 * action through the starter, one opens the full settings dialog and one opens the plugin manager
 * page, while any other name shows an error dialog and returns a failing result. The names, action
 * ids and message keys are not literals. They are packed in one string table that is unpacked into
 * `encodedStrings` when the file's top-level properties are initialised. Each one is then decoded
 * by `decodeString` on first use and cached.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application

/**
 * Opens the dialog requested from an external command line, or reports an error for an unknown dialog name.
 */
internal class ShowDialogStarterProcessExternalCommandLine(
  private val requestedDialog: String?,
  private val starter: ShowDialogStarter
) {
  /**
   * Returns `CliResult.OK` after any recognised dialog finishes. It returns exit code 1, with the
   * error text as the message, for an unrecognised or null name.
   */
  suspend fun run() : CliResult {
    // Dialog names and action ids are stored encoded and decoded on first use
    when (requestedDialog) {
      decodeString(-951306060 - -3552, 951306060 - 11837, STRING_SEED.toInt()) ->
        starter.invokeAction(decodeString(-951306060 - -3559, 951306060 + 12004, STRING_SEED.toInt()))
      decodeString(-951306060 - -3548, 951306060 - 7115, STRING_SEED.toInt()) -> showSettings()
      decodeString(-951306060 - -3549, 951306060 + 263, STRING_SEED.toInt()) -> {
        val project = application.serviceAsync<ProjectManager>().defaultProject
        // A fresh configurable is created on each call, so its UI resources belong to this call
        // alone.
        val configurable = PluginManagerConfigurable()
        try {
          ShowSettingsUtil.getInstance().editConfigurable(project, configurable)
        }
        finally {
          // Runs even if the settings dialog throws, so the configurable's UI resources are
          // released on every path.
          configurable.disposeUIResources()
        }
      }
      decodeString(-951306060 - -3551, 951306060 + 6170, STRING_SEED.toInt()) ->
        starter.invokeAction(decodeString(-951306060 - -3558, 951306060 - 3846, STRING_SEED.toInt()))
      decodeString(-951306060 - -3550, 951306060 - 3844, STRING_SEED.toInt()) ->
        starter.invokeAction(decodeString(-951306060 - -3557, 951306060 - 16878, STRING_SEED.toInt()))
      else -> {
        // A null `requestedDialog` is replaced by a decoded fallback string, so the message always
        // receives a non-null argument.
        val error = CodeWithMeUnattendedHostBundle.message(
          decodeString(-951306060 - -3560, -951306060 - -16090, STRING_SEED.toInt()),
          requestedDialog ?: decodeString(-951306060 - -3561, -951306060 - -6383, STRING_SEED.toInt()))
        val title = CommonBundle.message(decodeString(-951306060 - -3562, -951306060 - -17161, STRING_SEED.toInt()))
        Messages.showErrorDialog(error, title)
        return CliResult(1, error)
      }
    }

    return CliResult.OK
  }

  private suspend fun showSettings() {
    // Uses the default project, so settings open without any open project window.
    val project = application.serviceAsync<ProjectManager>().defaultProject
    project.showSettings()
  }

  private fun Project.showSettings() {
    // The `true` argument is passed to `getConfigurableGroups`, and the returned groups are spread
    // as varargs into the dialog call.
    ShowSettingsUtil.getInstance().showSettingsDialog(this, *ShowSettingsUtilImpl.getConfigurableGroups(this, true))
  }
}

private const val STRING_SEED = 83604882095182L

/**
 * This must be initialised before any call to `decodeString`, which reads it by index.
 */
private val encodedStrings: Array<String?> = unpackStrings()
/**
 * A lazy cache with one slot per packed string. A slot stays null until its string is first
 * decoded.
 */
private val decodedStrings: Array<String?> = arrayOfNulls(17)

// Each packed block is a sequence of entries, every entry prefixed by its length; the first length is implicit
private fun unpackStrings(): Array<String?> {
  // The key for character j in every entry is `mask xor blockKeys[j % 7]`, so the key pattern
  // restarts at the start of each entry.
  val blockKeys = intArrayOf(36, 10, 115, 113, 1, 27, 120)
  val strings = arrayOfNulls<String>(17)
  var count = 0
  for ((packed, firstLength, mask) in listOf(Triple("\u00f4\u00d4\u00ca\u00ddo\u00d0\\G\u0007\u0015L\u0094\u00f5\u0085\u00a4\u0015\u00057\\\u00f9*l\u000a\u00a6\u000f\u00f8W]\u0019\u0084\u00fb\u00c0u\u0009\u00c5\u0014r\u00c89\u00f1 \u0099:\u0001s\u0001s\u0001s\u0001s\u0005\u0093\u0085I\u0011z\u0014\u00e2)\u00e5C\u001e\u0018\u0009!\u009c\u008e\u00bb\u00c6\u00bd\u0006\u00dd\u0003;\u00cf]1\u0013\u008d\u008e\u0008\u00b7\u00a3\u0086\u00be\u00f2j\u00f4c\u0096@\u00f0W\u00c6B\u0008\u001c\u0013\u00dc\u00a2\u00d4\u00bc\u0093\u0095b\u00b6\u00ab\u00c9\u00090 \u00119 s*'\u0006\u001f#\u000aS\u0003\u0008\u000bZu\u00f8|%\u00bf\u009a\u00e3'\u0012P", 8, 47), Triple("\u0000.", 2, 92))) {
    var length = firstLength
    // Starting at -1 lets the increment at the top of the loop skip nothing for the first entry.
    // For later entries it skips the length character. For example, with first length 8, the first
    // entry spans 0..7, then `packed[8]` gives the next length and that entry starts at 9.
    var offset = -1
    while (true) {
      offset++
      val chars = packed.substring(offset, offset + length).toCharArray()
      for (j in chars.indices) {
        chars[j] = (chars[j].code xor (mask xor blockKeys[j % 7])).toChar()
      }
      strings[count++] = String(chars).intern()
      offset += length
      if (offset >= packed.length) {
        break
      }
      // A length character that points past the end of `packed` makes `substring` throw. The
      // packed data must therefore end exactly after its last entry.
      length = packed[offset].code
    }
  }
  return strings
}

private fun decodeString(id: Int, salt: Int, seed: Int): String {
    // The result must fall in 0..16, matching both arrays' size, or the array access throws.
    val index = (((id xor seed) xor 0x3ade) and 0xffff)
    if ((decodedStrings[index] == null)) {
        val charArray = encodedStrings[index]!!.toCharArray()
        val first = (charArray[0].code and 255)
        // The table is indexed by the low byte of the first encoded character. That character is
        // itself XORed at index 0 below.
        val tableKey = if (first < KEY_TABLE.size) KEY_TABLE[first] else 67
        val mixed = salt xor seed
        // The low and high bytes of `salt xor seed` each give a starting key, reduced by the table
        // value. Negative results wrap into 0..255, for example -10 becomes 246.
        var evenKey = ((mixed and 255) - tableKey)
        if ((evenKey < 0)) {
            evenKey += 256
        }
        var oddKey = (((mixed and 65535) ushr 8) - tableKey)
        if ((oddKey < 0)) {
            oddKey += 256
        }
        var i = 0
        while (i < charArray.size) {
            if (((i % 2) == 0)) {
                charArray[i] = (charArray[i].code xor evenKey).toChar()
                // The key rotates right by 3 within a byte and mixes in the just-decoded
                // character. For example, key 1 rotates to 32, so each character's key depends on
                // the decoded text before it.
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor charArray[i].code) and 255
            } else {
                charArray[i] = (charArray[i].code xor oddKey).toChar()
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor charArray[i].code) and 255
            }
            i += 1
        }
        // Interning and caching mean each index is decoded at most once, and later calls return
        // the same instance.
        decodedStrings[index] = String(charArray).intern()
    }
    return decodedStrings[index]!!
}

private val KEY_TABLE = intArrayOf(222, 220, 99, 22, 179, 123, 19, 110, 166, 90, 66, 172, 10, 45, 72, 237, 125, 212, 196, 49, 197, 142, 11, 33,
                                   13, 25, 96, 83, 15, 236, 175, 232, 202, 108, 146, 50, 238, 115, 41, 171, 126, 118, 205, 176, 30, 4, 141, 89,
                                   177, 173, 35, 112, 48, 60, 207, 230, 200, 134, 121, 70, 169, 94, 165, 3, 221, 127, 20, 192, 17, 34, 14, 143,
                                   82, 65, 26, 163, 218, 188, 101, 9, 250, 206, 224, 213, 47, 114, 161, 87, 85, 53, 120, 71, 78, 61, 178, 42,
                                   1, 194, 119, 186, 29, 251, 217, 84, 129, 7, 164, 233, 116, 191, 51, 157, 244, 37, 144, 23, 255, 180, 139,
                                   103, 21, 150, 64, 69, 136, 36, 156, 63, 58, 254, 223, 74, 18, 147, 187, 0, 128, 24, 195, 229, 181, 190,
                                   247, 117, 93, 130, 248, 79, 131, 215, 193, 253, 55, 107, 210, 211, 44, 158, 209, 225, 227, 62, 100, 149,
                                   242, 167, 182, 249, 68, 159, 73, 86, 6, 75, 148, 81, 16, 228, 234, 160, 122, 135, 140, 216, 170, 219, 105,
                                   77, 168, 189, 245, 39, 88, 145, 151, 12, 203, 208, 154, 56, 43, 204, 231, 226, 8, 31, 137, 76, 57, 185, 111,
                                   152, 214, 132, 201, 28, 246, 27, 198, 138, 104, 153, 106, 80, 95, 91, 184, 241, 235, 59, 32, 155, 162, 92,
                                   113, 133, 46, 183, 109, 243, 40, 240, 174, 98, 252, 97, 102, 52, 54, 199, 239, 2, 124, 38, 5)
