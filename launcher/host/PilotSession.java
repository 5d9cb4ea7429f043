package host;

import org.junit.runner.RunWith;

/** The launcher's session in the pilot build. */
@RunWith(PilotRunner.class)
public class PilotSession extends AppSession {
}
