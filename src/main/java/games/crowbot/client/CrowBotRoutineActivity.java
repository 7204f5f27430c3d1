package games.crowbot.client;

/** Opens the web app for a routine reminder's notification. */
public final class CrowBotRoutineActivity extends CrowBotActivity {
}
