/*
 * Starts the Compose UI and hands it one Gate view model.
 */
package ke.co.puresafe.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels

class MainActivity : ComponentActivity()
{
    /**
     * viewModels() scopes Gate to this activity, so rotation reuses the same instance.
     */
    private val gate: Gate by viewModels()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContent { LiveApp(gate) }
    }
}
