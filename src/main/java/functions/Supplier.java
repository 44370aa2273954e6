/*
 * A Callback that produces a value on demand through supply, with no input.
 */
package functions;

import base.Callback;

public interface Supplier extends Callback
{
    Object supply();
}
