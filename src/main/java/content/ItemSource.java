package content;

import app.check.ResultCache;

/**
 * An ItemBase that also exposes a ResultCache.
 */
public interface ItemSource extends ItemBase
{
	ResultCache getDelegate();
}
