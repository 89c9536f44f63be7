/*
 * The library's example: it does the host's part. A small Compose UI runs under
 * runComposeUiTest, its test is handed to the Ultron stand-in's container, and then, by the first
 * argument, the recorder runs on this thread (session) or in the background for N seconds
 * (client).
 *
 * Run: example.RecorderExampleKt session|client [PORT] [SECONDS]
 */
package example

import ai.tellavo.recorderclient.runDesktopRecorderSession
import ai.tellavo.recorderclient.runRecorderClientBlocking
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.atiurin.ultron.core.compose.ComposeTestContainer

fun main(args: Array<String>) {
    val mode = args.getOrElse(0) { "session" }
    val port = args.getOrElse(1) { "9095" }.toInt()
    val seconds = args.getOrElse(2) { "30" }.toLong()
    runComposeUiTest {
        setContent { ExampleUi() }
        ComposeTestContainer.init(this)
        when (mode) {
            "session" -> runDesktopRecorderSession(this, port)
            "client" -> runRecorderClientBlocking(port, durationSeconds = seconds)
            else -> error("Unknown mode: $mode (session or client)")
        }
    }
}

/**
 * A button that counts, a text field, and a list whose rows hold a clickable child.
 */
@Composable
fun ExampleUi() {
    var count by remember { mutableStateOf(0) }
    var text by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf("none") }
    Column {
        BasicText("Count: $count", Modifier.testTag("counter").clickable(role = Role.Button) { count++ }.padding(8.dp))
        BasicTextField(text, { text = it }, Modifier.testTag("field"))
        BasicText("Picked: $picked", Modifier.testTag("picked"))
        LazyColumn(Modifier.testTag("list").height(120.dp)) {
            items(40) { index ->
                Row(Modifier.testTag("row$index")) {
                    BasicText("Row $index")
                    BasicText("Pick", Modifier.testTag("pick").clickable { picked = "$index" }.padding(start = 8.dp))
                }
            }
        }
    }
}
