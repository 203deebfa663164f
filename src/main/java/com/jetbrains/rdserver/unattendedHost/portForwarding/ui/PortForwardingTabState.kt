/*
 * Holds the observable state behind a port-forwarding tab: reactive flags, three per-kind lists of
 * forwarded ports, and one combined list kept in step with them. Ports added or removed by value
 * go to the reverse, exposed or direct list according to their runtime type. Each change to those
 * lists rebuilds the combined list, so positions in allForwardedPorts follow the
 * reverse-then-direct-then-exposed order that removeForwardedPortAt walks. The companion object
 * unpacks a constant string table when the class loads and decodes entries on demand for the error
 * thrown on an unknown port type.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData

/**
 * State of the port forwarding tab.
 */
data class PortForwardingTabState(
  var isSaving: Boolean = false,
  val hasPorts: Property<Boolean> = Property(false),
  val selectedPort: Property<ForwardedPortUiData?> = Property(null),
  val reverseForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val directForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val exposedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val allForwardedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val isRemote: Property<Boolean> = Property(false),
  val hasUnsavedChanges: OptProperty<Boolean> = OptProperty(false),
  var hasNoInputErrors: Property<Boolean> = Property(true),
) {
  /**
   * Must stay declared above the init block, because Kotlin runs initializers in declaration order
   * and init iterates this list. Its order defines both the rebuild order and the flat index
   * mapping.
   */
  val allListsForForwardedPorts: List<ViewableList<ForwardedPortUiData>> =
    listOf(reverseForwardPorts, directForwardPorts, exposedPorts)

  // Rebuilds the combined list from the reverse, direct and exposed lists.
  private fun updateAllForwardedPortsList() {
    // Every change causes a full rebuild, so each edit costs time proportional to the total port
    // count. For example, reverse [a], direct [b, c] and exposed [] rebuild to [a, b, c].
    allForwardedPorts.clear()
    allForwardedPorts.addAll(reverseForwardPorts)
    allForwardedPorts.addAll(directForwardPorts)
    allForwardedPorts.addAll(exposedPorts)
  }

  init {
    // The subscriptions use Lifetime.Eternal and are never removed, so they last as long as this
    // state object.
    allListsForForwardedPorts.forEach { list ->
      list.advise(Lifetime.Eternal) { updateAllForwardedPortsList() }
    }
  }

  /**
   * Maps an index into the combined order onto one per-kind list by subtracting each list's size
   * in turn. With sizes 2, 3 and 1, index 3 skips reverse (i becomes 1) and removes the second
   * direct port. Index 6 or higher falls through and returns null. The removal fires a change
   * event, and that rebuilds allForwardedPorts.
   */
  fun removeForwardedPortAt(index: Int): ForwardedPortUiData? {
    var i = index
    for (item in allListsForForwardedPorts) {
      val size = item.size
      if (i < size) {
        return item.removeAt(i)
      }
      i -= size
    }

    return null
  }

  fun addForwardedPort(portData: ForwardedPortUiData) {
    // Throws IllegalStateException for a port whose type is none of the three known kinds. The add
    // itself triggers the combined-list rebuild through the init subscriptions.
    findTargetForwardedPortsList(portData).add(portData)
  }

  /**
   * Ports are added one at a time, so the combined list is rebuilt once per port. An exception on
   * an unknown type leaves the earlier ports in this call already added.
   */
  fun addForwardedPorts(portsData: List<ForwardedPortUiData>) {
    portsData.forEach {
      addForwardedPort(it)
    }
  }

  /**
   * The Boolean from remove is discarded, so removing a port that is not present raises no error.
   */
  fun removeForwardedPort(portData: ForwardedPortUiData) {
    findTargetForwardedPortsList(portData).remove(portData)
  }

  /**
   * The runtime type picks the list, and any other subtype throws, with its simple class name
   * appended to a decoded message.
   */
  private fun findTargetForwardedPortsList(portUiData: ForwardedPortUiData): ViewableList<ForwardedPortUiData> =
    when (portUiData) {
      is ForwardedReversePortUiData -> reverseForwardPorts
      is ForwardedExposedPortUiData -> exposedPorts
      is ForwardedDirectPortUiData -> directForwardPorts
      else -> throw IllegalStateException(
        decryptString(-1443158226, 1443154574, 1443138423) + portUiData::class.java.simpleName
      )
    }

  companion object {
    /**
     * Has 34 slots, filled by the two unpackStrings calls below. decryptedStrings caches decoded
     * text at the same indices and stays null until an entry is first requested.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(34)
      // The first call fills slots from 0 and returns the next free slot, which the second call
      // uses as its starting point.
      val count = unpackStrings("&q)w]_\u0000&\u0001&\u0001&\u0001&\u0001&\u0001&\u0001&\u0001&\u0001&\u0001&\u0001&\u0001&\u0001&", 8, 116, strings, 0)
      unpackStrings("\u000a.\u00ba\u00d3\u00c4\u009d]E\u008b\u008c\u00a6\u009d\u00fb\u0014m\u00fb\u00f1\u00e0-", 19, 99, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(34)
    }

    // Splits a packed string into length-prefixed parts and unmasks each of them.
    private fun unpackStrings(packed: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
      // The first part's length comes from firstLength. After each part, the code of the next
      // character gives the following part's length. Each character is XORed with mask combined
      // with the position-based value from unpackMask, and the function returns the slot after the
      // last one written.
      var count = start
      var length = firstLength
      var pos = 0
      while (true) {
        val chars = packed.substring(pos, pos + length).toCharArray()
        var index = 0
        do {
          chars[index] = (chars[index].code xor (mask xor unpackMask(index))).toChar()
          index++
        } while (index < chars.size)
        target[count++] = String(chars).intern()
        pos += length
        if (pos >= packed.length) {
          return count
        }
        length = packed[pos].code
        pos++
      }
    }

    /**
     * The value cycles every seven positions, so positions 0 and 7 get the same mask.
     */
    private fun unpackMask(position: Int): Int = when (position % 7) {
      0 -> 42; 1 -> 125; 2 -> 37; 3 -> 123; 4 -> 81; 5 -> 83
      else -> 12
    }

    // Decodes an entry of the constant string table, caching the result.
    private fun decryptString(id: Int, key: Int, seed: Int): String {
      // Only the low 16 bits of id xor seed xor the constant select the slot.
      val index = (id xor seed xor 0xffffac54.toInt()) and 0xffff
      var decrypted = decryptedStrings[index]
      if (decrypted == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // Only the low byte of the first character feeds decryptShift, so its input stays within
        // 0..255.
        val shift = decryptShift(chars[0].code and 0xff)
        val mixed = key xor seed
        // The even-position key starts from the low byte of key xor seed, and the odd-position key
        // from the second byte. Each has shift subtracted and is wrapped back into 0..255.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and then XORed with the decoded
            // character, so every character depends on the earlier ones of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The result is stored in decryptedStrings, so each slot is decoded only once.
        decrypted = String(chars).intern()
        decryptedStrings[index] = decrypted
      }
      return decrypted
    }

    /**
     * The caller passes values in 0..255, so the else branch is reached only for 255.
     */
    private fun decryptShift(code: Int): Int = when (code) {
      0 -> 13; 1 -> 68; 2 -> 58; 3 -> 157; 4 -> 142; 5 -> 26; 6 -> 130; 7 -> 250
      8 -> 203; 9 -> 172; 10 -> 251; 11 -> 165; 12 -> 197; 13 -> 27; 14 -> 67; 15 -> 8
      16 -> 155; 17 -> 84; 18 -> 189; 19 -> 79; 20 -> 180; 21 -> 131; 22 -> 253; 23 -> 215
      24 -> 114; 25 -> 30; 26 -> 135; 27 -> 90; 28 -> 249; 29 -> 242; 30 -> 160; 31 -> 246
      32 -> 238; 33 -> 146; 34 -> 17; 35 -> 191; 36 -> 119; 37 -> 18; 38 -> 111; 39 -> 247
      40 -> 36; 41 -> 65; 42 -> 254; 43 -> 126; 44 -> 16; 45 -> 125; 46 -> 205; 47 -> 202
      48 -> 106; 49 -> 143; 50 -> 182; 51 -> 171; 52 -> 220; 53 -> 183; 54 -> 24; 55 -> 195
      56 -> 194; 57 -> 78; 58 -> 35; 59 -> 66; 60 -> 6; 61 -> 211; 62 -> 39; 63 -> 23
      64 -> 137; 65 -> 148; 66 -> 11; 67 -> 227; 68 -> 29; 69 -> 3; 70 -> 73; 71 -> 115
      72 -> 217; 73 -> 44; 74 -> 252; 75 -> 184; 76 -> 40; 77 -> 243; 78 -> 117; 79 -> 33
      80 -> 2; 81 -> 96; 82 -> 31; 83 -> 62; 84 -> 198; 85 -> 5; 86 -> 70; 87 -> 76
      88 -> 151; 89 -> 83; 90 -> 177; 91 -> 93; 92 -> 56; 93 -> 248; 94 -> 100; 95 -> 91
      96 -> 255; 97 -> 82; 98 -> 123; 99 -> 1; 100 -> 128; 101 -> 144; 102 -> 149; 103 -> 55
      104 -> 224; 105 -> 214; 106 -> 234; 107 -> 37; 108 -> 60; 109 -> 104; 110 -> 102; 111 -> 4
      112 -> 0; 113 -> 46; 114 -> 231; 115 -> 216; 116 -> 140; 117 -> 199; 118 -> 188; 119 -> 47
      120 -> 244; 121 -> 150; 122 -> 74; 123 -> 132; 124 -> 229; 125 -> 42; 126 -> 103; 127 -> 59
      128 -> 112; 129 -> 192; 130 -> 129; 131 -> 20; 132 -> 61; 133 -> 223; 134 -> 127; 135 -> 245
      136 -> 21; 137 -> 86; 138 -> 116; 139 -> 161; 140 -> 204; 141 -> 92; 142 -> 72; 143 -> 7
      144 -> 43; 145 -> 139; 146 -> 233; 147 -> 154; 148 -> 196; 149 -> 94; 150 -> 181; 151 -> 38
      152 -> 41; 153 -> 147; 154 -> 163; 155 -> 69; 156 -> 174; 157 -> 10; 158 -> 34; 159 -> 219
      160 -> 81; 161 -> 221; 162 -> 15; 163 -> 138; 164 -> 166; 165 -> 9; 166 -> 230; 167 -> 186
      168 -> 50; 169 -> 179; 170 -> 156; 171 -> 49; 172 -> 201; 173 -> 99; 174 -> 162; 175 -> 71
      176 -> 187; 177 -> 136; 178 -> 120; 179 -> 133; 180 -> 170; 181 -> 235; 182 -> 80; 183 -> 19
      184 -> 28; 185 -> 159; 186 -> 87; 187 -> 190; 188 -> 237; 189 -> 145; 190 -> 178; 191 -> 75
      192 -> 212; 193 -> 134; 194 -> 218; 195 -> 173; 196 -> 207; 197 -> 97; 198 -> 22; 199 -> 121
      200 -> 95; 201 -> 185; 202 -> 158; 203 -> 107; 204 -> 32; 205 -> 54; 206 -> 12; 207 -> 63
      208 -> 193; 209 -> 153; 210 -> 101; 211 -> 222; 212 -> 164; 213 -> 176; 214 -> 175; 215 -> 109
      216 -> 57; 217 -> 236; 218 -> 206; 219 -> 141; 220 -> 113; 221 -> 241; 222 -> 110; 223 -> 200
      224 -> 64; 225 -> 167; 226 -> 105; 227 -> 232; 228 -> 225; 229 -> 226; 230 -> 169; 231 -> 52
      232 -> 51; 233 -> 48; 234 -> 209; 235 -> 88; 236 -> 239; 237 -> 118; 238 -> 213; 239 -> 108
      240 -> 168; 241 -> 122; 242 -> 89; 243 -> 77; 244 -> 45; 245 -> 240; 246 -> 25; 247 -> 85
      248 -> 53; 249 -> 98; 250 -> 152; 251 -> 124; 252 -> 208; 253 -> 210; 254 -> 14
      else -> 228
    }
  }
}
