/*
 * Checks the first-launch path with no saved state: CHControl starts the intro, the intro's done
 * step finishes it and starts CHControl again, and that one starts the login.
 */
package za.co.dalveria.chcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppBase {

    @Test
    public void freshStartOpensTheIntroAndThenTheLogin() {
        CHControl first = Robolectric.buildActivity(CHControl.class).setup().get();
        android.content.Intent intro = shadowOf(first).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        IntroActivity slides = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        slides.onDonePressed();
        assertTrue(slides.isFinishing());

        CHControl home = Robolectric.buildActivity(CHControl.class, shadowOf(slides).getNextStartedActivity()).setup().get();
        // With no login stored, the main screen reached after the intro at once starts QsmLogin.
        assertEquals(QsmLogin.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
