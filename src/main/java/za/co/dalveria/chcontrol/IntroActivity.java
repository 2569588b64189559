/*
 * Shows a four-slide introduction themed with the app's dark colours, with Skip and Done buttons.
 * Both buttons do the same thing: they record in AppPreferences that the intro was seen, close
 * this screen and open CHControl.
 */
package za.co.dalveria.chcontrol;

import android.content.Intent;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class IntroActivity extends AppIntro {

    AppPreferences appPrefs;

    @Override
    public void init(Bundle savedInstanceState) {
        // The preferences object is built here because the skip and done handlers write through
        // this field.
        appPrefs = new AppPreferences(getApplicationContext());
        // Default slides: title, description, image and background colour
        addSlide(AppIntroFragment.newInstance(getString(R.string.introTitle1),getString(R.string.introDesc1), R.drawable.logo, getResources().getColor(R.color.theme_color_very_dark)));

        addSlide(AppIntroFragment.newInstance(getString(R.string.introTitle2),getString(R.string.introDesc2), R.drawable.slide1, getResources().getColor(R.color.theme_color_very_dark)));

        addSlide(AppIntroFragment.newInstance(getString(R.string.introTitle3),getString(R.string.introDesc3), R.drawable.slide2, getResources().getColor(R.color.theme_color_very_dark)));

        addSlide(AppIntroFragment.newInstance(getString(R.string.introTitle4),getString(R.string.introDesc4), R.drawable.slide3, getResources().getColor(R.color.theme_color_very_dark)));

        // OPTIONAL METHODS

        setBarColor(getResources().getColor(R.color.theme_color_dark));
        setSeparatorColor(getResources().getColor(R.color.theme_color_light));

        // Show Skip/Done buttons
        showSkipButton(true);
        showDoneButton(true);

        setFadeAnimation();
    }

    @Override
    public void onSkipPressed() {
        // The seen flag is stored before leaving, so other screens can read it later.
        appPrefs.setAppIntroStatus(true);
        finish();
        returnToHome();
    }

    @Override
    public void onDonePressed() {
        appPrefs.setAppIntroStatus(true);
        finish();
        returnToHome();
    }

    private void returnToHome()
    {
        // Calling finish() first only schedules this activity's destruction, so starting CHControl
        // afterwards still works.
        Intent i = new Intent(this,CHControl.class);
        startActivity(i);
    }
}
