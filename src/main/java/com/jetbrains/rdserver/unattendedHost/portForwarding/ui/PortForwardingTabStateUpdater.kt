/*
 * Keeps the port-forwarding tab's rows in step with per-client port events.
 * PortForwardingTabStateUpdater receives each PerClientPortListener callback and drops ports that
 * ForwardedPortUtil classes as non-user TCP ports. For the rest it finds the matching
 * ForwardedPortUiData in one of three lists of the shared PortForwardingTabState, then adds or
 * removes a row or sets one of its properties. Log texts come from a packed string table in the
 * companion. Its init block fills that table when the class loads, and decryptString decodes and
 * caches entries on demand.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import javax.swing.Icon

/**
 * The lifetime is handed to every row this class creates, and state is the tab model that all
 * callbacks read and change.
 */
class PortForwardingTabStateUpdater(private val lifetime: Lifetime, private val state: PortForwardingTabState) : PerClientPortListener {

  override fun portAdded(session: ClientAppSession, forwardedPort: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(forwardedPort)) return
    // Additions that arrive while the state reports saving are dropped, and nothing here adds them
    // afterwards.
    if (state.isSaving) return

    // A port whose target number already has a row in its list gets no second row.
    if (findForwardedPortUiDataForPort(forwardedPort) != null) return

    val newPortUiData = ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, forwardedPort)
    state.addForwardedPort(newPortUiData)
  }

  override fun portRemoved(session: ClientAppSession, forwardedPort: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(forwardedPort)) return
    val forwardPortUiData = findForwardedPortUiDataForPort(forwardedPort)
    if (forwardPortUiData == null) {
      // Removing a port with no row only logs, so repeated removals are harmless.
      logger.info(decryptString(601393852, 601420113, 105539629946727L.toInt()))
      return
    }

    state.removeForwardedPort(forwardPortUiData)
  }

  override fun nameChanged(session: ClientAppSession, forwardedPort: ForwardedPort, oldName: String?, newName: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(forwardedPort)) return
    val portUiData = findForwardedPortUiDataForPort(forwardedPort) ?: return
    // Rows without a name property are skipped, and a null new name is stored as an empty string,
    // as is a null description below.
    val localPortNameProperty = portUiData.nameProperty ?: return
    localPortNameProperty.set(newName ?: "")
  }

  override fun descriptionChanged(session: ClientAppSession, forwardedPort: ForwardedPort, oldDescription: String?, newDescription: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(forwardedPort)) return
    val portUiData = findForwardedPortUiDataForPort(forwardedPort) ?: return
    val localPortDescriptionProperty = portUiData.descriptionProperty ?: return
    localPortDescriptionProperty.set(newDescription ?: "")
  }

  override fun iconChanged(session: ClientAppSession, forwardedPort: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {
    if (ForwardedPortUtil.isNonUserTcpPort(forwardedPort)) return
    // A null icon is ignored, so this callback never clears an icon already shown.
    newIcon ?: return
    val portUiData = findForwardedPortUiDataForPort(forwardedPort) ?: return
    // The icon sits inside the status property, so the update is skipped when either is absent.
    val statusIconProperty = portUiData.statusProperty?.icon ?: return
    statusIconProperty.set(newIcon)
  }

  override fun tooltipChanged(session: ClientAppSession, forwardedPort: ForwardedPort, oldTooltip: String?, newTooltip: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(forwardedPort)) return
    val portUiData = findForwardedPortUiDataForPort(forwardedPort) ?: return
    val portUiDataTooltipProperty = portUiData.tooltipProperty ?: return
    // Unlike name and description, a null tooltip is passed through and clears the tooltip.
    portUiDataTooltipProperty.set(newTooltip)
  }

  override fun becameReadOnly(session: ClientAppSession, forwardedPort: ForwardedPort, reason: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(forwardedPort)) return
    val portUiData = findForwardedPortUiDataForPort(forwardedPort)
    if (portUiData == null) {
      logger.info(decryptString(-110273560, 110283790, 127775387338290L.toInt()))
      return
    }

    // The read-only flag is set before the reason replaces the tooltip, and a null reason empties
    // it.
    portUiData.isReadOnlyProperty.set(true)
    portUiData.tooltipProperty.set(reason)
  }

  override fun stateChanged(session: ClientAppSession, forwardedPort: ForwardedPort, newState: ServerSocketPortState) {
    if (ForwardedPortUtil.isNonUserTcpPort(forwardedPort)) return
    // A state change for a port without a row is dropped silently.
    findForwardedPortUiDataForPort(forwardedPort)?.updateStateDependentData(newState)
  }

  override fun exposedUrlChanged(session: ClientAppSession, forwardedPort: ForwardedPort, newUrl: String) {
    if (ForwardedPortUtil.isNonUserTcpPort(forwardedPort)) return
    val portUiData = findForwardedPortUiDataForPort(forwardedPort) ?: return
    val localPortValueProperty = portUiData.localPortValueProperty ?: return
    // The exposed URL is shown in the local-port column of the row.
    localPortValueProperty.set(newUrl)
  }

  private fun findForwardedPortUiDataForPort(otherPort: ForwardedPort): ForwardedPortUiData? {
    // The reversed check runs before the exposed check, so a configuration matching both is
    // searched only among reverse-forwarded rows.
    val portsContainer = if (otherPort.configuration.isPerClientReversedForwardedPort())
      state.reverseForwardPorts
    else if (otherPort.configuration.isExposedPort()) state.exposedPorts
    else state.directForwardPorts

    // The first row matches either when its bound port has the same target number, or when its
    // remote-port text parses to that number; for example, text "8080" matches target 8080, while
    // non-numeric text parses to null and never matches.
    return portsContainer.firstOrNull { portUi ->
      val forwardedPort = portUi.forwardedPortProperty.value

      // NOTE: There has to be a more "official" way of checking whether two fwd ports are equal
      forwardedPort?.targetPortNumber == otherPort.targetPortNumber
              || portUi.remotePortValueProperty.value.toIntOrNull() == otherPort.targetPortNumber
    }.also {
      // Every lookup logs, and when no row matched both the name and the port are logged as null.
      val name = it?.name
      val forwardedPort = it?.forwardedPortProperty?.value
      val key = 125400255473936L.toInt()
      logger.info(decryptString(-95341369, -95324226, key) + name + decryptString(-95341370, 95340666, key) + forwardedPort)
    }
  }

  companion object {
    /**
     * Both arrays have 13 slots: init fills the encoded slots once, and the decoded slots are
     * filled lazily by decryptString.
     */
    private val encryptedStrings = arrayOfNulls<String>(13)
    private val decryptedStrings = arrayOfNulls<String>(13)

    init {
      var count = 0
      // Two packed segments; every chunk is XOR-masked and each chunk after the first is preceded by its length.
      for ((packed, firstLength, mask) in listOf(Triple("\u0019\u000d1\u007fx\u0012B\u0019\u0001\u0019\u0001\u0019\u0001\u0019\u0001\u0019\u0001\u0019\u001c\u00f5\u0093\u009e\u00f86B^\u00f8\u00b4\u00be\u001f}\u00f5\u00d9\u000dL\u007fa\u0097\u0000~\u00cb!\u00f5\u0015\u00dc\$W\u001eTP\u00aa\u0080\u00b0M\u008e\u0019\u00ae\u0082\\\u00fa\u009d)\u0000R\u00de\u00a2\u00afs\u00af\u00c5!3W\u008eF\u00a0\u00e8\u00d0\u0001\u0019\u0001\u0019\u000e%^\u00e9\u0094\u0008\u00b7V\u0005\u00fc\u0080\u00aa\u0015\u0005\u00f7", 8, 48), Triple("WH\u0009c\u00c8\u00c2.\u0013\u00a5.\u00f6%\u000c", 13, 95))) {
        var start = 0
        var length = firstLength
        while (true) {
          // Each chunk is decoded by XOR with mask combined with a key that cycles through seven
          // values by position.
          val chars = packed.substring(start, start + length).toCharArray()
          for (j in chars.indices) {
            val chunkKey = when (j % 7) {
              0 -> 81
              1 -> 69
              2 -> 121
              3 -> 55
              4 -> 48
              5 -> 90
              else -> 10
            }
            chars[j] = (chars[j].code xor (mask xor chunkKey)).toChar()
          }
          // count runs across both segments, so entries of the second segment follow those of the
          // first, and together they must not exceed the 13 slots.
          encryptedStrings[count++] = String(chars).intern()
          val next = start + length
          // The loop ends once the next offset reaches the end of the packed text; otherwise that
          // character gives the next chunk's length.
          if (next >= packed.length) break
          length = packed[next].code
          start = next + 1
        }
      }
    }

    /**
     * Declared after init, which does not log, so the table is ready before any lookup can log.
     */
    private val logger = Logger.getInstance(Companion::class.java)

    // Decodes one entry of the packed string table and caches the result.
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The slot index is the low 16 bits of id, key and a constant XORed together; it must fall
      // within 0 to 12 or the array access throws.
      val index = (id xor key xor 0xffff9ddd.toInt()) and 0xffff
      // A decoded entry is returned from the cache, ignoring seed and key on later calls.
      decryptedStrings[index]?.let { return it }
      // The non-null assertion throws if init left this slot empty.
      val chars = encryptedStrings[index]!!.toCharArray()
      // The substituted low byte of the first encoded character is subtracted from both starting
      // keys.
      val substituted = substitution(chars[0].code and 0xff)
      val mixed = seed xor key
      // The start keys are bytes of seed XOR key, wrapped into 0 to 255; for example, a byte of 10
      // minus 30 gives -20, which becomes 236.
      var evenKey = (mixed and 0xff) - substituted
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - substituted
      if (oddKey < 0) oddKey += 256
      // Even and odd positions each keep their own key. After each XOR that key is rotated right
      // by three bits within a byte and mixed with the decoded character, so each character
      // depends on every earlier character of the same parity.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The interned result is stored so that each slot is decoded at most once.
      val decrypted = String(chars).intern()
      decryptedStrings[index] = decrypted
      return decrypted
    }

    // Byte substitution used to derive the per-string keys.
    private fun substitution(value: Int): Int = when (value) {
      0 -> 157; 1 -> 220; 2 -> 96; 3 -> 53; 4 -> 31; 5 -> 186; 6 -> 29; 7 -> 161
      8 -> 151; 9 -> 156; 10 -> 86; 11 -> 122; 12 -> 65; 13 -> 215; 14 -> 2; 15 -> 192
      16 -> 121; 17 -> 36; 18 -> 146; 19 -> 34; 20 -> 79; 21 -> 64; 22 -> 197; 23 -> 40
      24 -> 214; 25 -> 247; 26 -> 191; 27 -> 28; 28 -> 113; 29 -> 159; 30 -> 52; 31 -> 200
      32 -> 81; 33 -> 46; 34 -> 234; 35 -> 77; 36 -> 69; 37 -> 162; 38 -> 158; 39 -> 189
      40 -> 110; 41 -> 48; 42 -> 12; 43 -> 165; 44 -> 101; 45 -> 130; 46 -> 155; 47 -> 22
      48 -> 160; 49 -> 21; 50 -> 166; 51 -> 212; 52 -> 175; 53 -> 198; 54 -> 230; 55 -> 54
      56 -> 35; 57 -> 153; 58 -> 164; 59 -> 254; 60 -> 182; 61 -> 85; 62 -> 9; 63 -> 193
      64 -> 58; 65 -> 57; 66 -> 23; 67 -> 199; 68 -> 154; 69 -> 145; 70 -> 123; 71 -> 172
      72 -> 119; 73 -> 16; 74 -> 5; 75 -> 17; 76 -> 98; 77 -> 59; 78 -> 241; 79 -> 163
      80 -> 149; 81 -> 42; 82 -> 252; 83 -> 10; 84 -> 11; 85 -> 233; 86 -> 127; 87 -> 201
      88 -> 174; 89 -> 239; 90 -> 152; 91 -> 97; 92 -> 231; 93 -> 228; 94 -> 196; 95 -> 217
      96 -> 255; 97 -> 169; 98 -> 202; 99 -> 248; 100 -> 195; 101 -> 90; 102 -> 173; 103 -> 115
      104 -> 179; 105 -> 32; 106 -> 190; 107 -> 27; 108 -> 140; 109 -> 181; 110 -> 47; 111 -> 19
      112 -> 251; 113 -> 74; 114 -> 229; 115 -> 26; 116 -> 246; 117 -> 50; 118 -> 91; 119 -> 107
      120 -> 170; 121 -> 183; 122 -> 227; 123 -> 18; 124 -> 243; 125 -> 100; 126 -> 4; 127 -> 210
      128 -> 137; 129 -> 106; 130 -> 236; 131 -> 13; 132 -> 235; 133 -> 117; 134 -> 128; 135 -> 1
      136 -> 129; 137 -> 112; 138 -> 93; 139 -> 78; 140 -> 70; 141 -> 72; 142 -> 124; 143 -> 62
      144 -> 3; 145 -> 206; 146 -> 203; 147 -> 109; 148 -> 95; 149 -> 82; 150 -> 141; 151 -> 63
      152 -> 219; 153 -> 250; 154 -> 120; 155 -> 75; 156 -> 55; 157 -> 41; 158 -> 242; 159 -> 188
      160 -> 83; 161 -> 108; 162 -> 30; 163 -> 73; 164 -> 33; 165 -> 167; 166 -> 0; 167 -> 237
      168 -> 253; 169 -> 144; 170 -> 15; 171 -> 45; 172 -> 216; 173 -> 24; 174 -> 67; 175 -> 104
      176 -> 226; 177 -> 147; 178 -> 218; 179 -> 37; 180 -> 207; 181 -> 126; 182 -> 71; 183 -> 84
      184 -> 7; 185 -> 222; 186 -> 56; 187 -> 148; 188 -> 208; 189 -> 139; 190 -> 88; 191 -> 80
      192 -> 213; 193 -> 185; 194 -> 176; 195 -> 39; 196 -> 224; 197 -> 111; 198 -> 103; 199 -> 143
      200 -> 209; 201 -> 60; 202 -> 51; 203 -> 89; 204 -> 49; 205 -> 68; 206 -> 205; 207 -> 44
      208 -> 43; 209 -> 134; 210 -> 238; 211 -> 92; 212 -> 131; 213 -> 136; 214 -> 178; 215 -> 94
      216 -> 204; 217 -> 221; 218 -> 225; 219 -> 150; 220 -> 249; 221 -> 135; 222 -> 76; 223 -> 38
      224 -> 8; 225 -> 240; 226 -> 61; 227 -> 142; 228 -> 245; 229 -> 20; 230 -> 223; 231 -> 232
      232 -> 132; 233 -> 125; 234 -> 211; 235 -> 138; 236 -> 116; 237 -> 171; 238 -> 6; 239 -> 102
      240 -> 177; 241 -> 168; 242 -> 14; 243 -> 194; 244 -> 25; 245 -> 99; 246 -> 133; 247 -> 114
      248 -> 187; 249 -> 87; 250 -> 180; 251 -> 244; 252 -> 105; 253 -> 118; 254 -> 66
      else -> 184
    }
  }

}
