/*
 * Shows YuyinFragment over the content view; it is added only on a fresh start because the
 * fragment manager restores it after recreation.
 */
package note.lkawa.biji2

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import note.lkawa.biji2.fragment.YuyinFragment

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, YuyinFragment()).commit()
        }
    }
}
