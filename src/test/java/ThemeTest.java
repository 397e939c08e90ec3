/*
 * Choosing each theme item stores its number in slot 1 of choose's result, and then the menu must
 * turn PRIMARY[theme].
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ThemeTest {
    @Test
    public void eachThemeIsSavedAndRecoloursTheMenu() throws Exception {
        Phone.start();
        Phone.toMenu();
        int[] themes = {2, 0, 3, 1};
        for (int item = 0; item < themes.length; item++) {
            int theme = themes[item];
            assertEquals(theme, Phone.choose(0, item)[1]);
            Phone.waitFor("the menu in theme " + theme, 2000,
                    p -> Phone.near(Phone.menuColor(p), Phone.PRIMARY[theme]));
        }
    }
}
