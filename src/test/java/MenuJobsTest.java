import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The jobs a player reaches from the main menu without a fight. */
public class MenuJobsTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void startShowsTheLogoThenTheMainMenu() throws Exception {
        phone = Phone.start(true);
        assertEquals(0, phone.state());
        assertTrue(phone.reaches(2, 400));
        assertEquals(0, phone.getInt("screenMode"));
    }
}
