package uk.zalvero.generate;

/**
 * The same viewer as GenerateActivity, shown full screen without the action bar (its theme in
 * the manifest).
 */
public class FullScreenGenerateActivity extends GenerateActivity {
}
