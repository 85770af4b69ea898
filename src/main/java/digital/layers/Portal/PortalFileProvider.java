/*
 * Declares an app-specific FileProvider subclass that adds no behavior of its own.
 */
package digital.layers.Portal;

import androidx.core.content.FileProvider;

public class PortalFileProvider extends FileProvider {
}
