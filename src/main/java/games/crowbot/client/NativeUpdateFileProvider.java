/*
 * Empty FileProvider subclass; all behaviour comes from the androidx base class.
 */
package games.crowbot.client;

import androidx.core.content.FileProvider;

public final class NativeUpdateFileProvider extends FileProvider {
}
