package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.utils.HiddenIDs;

import java.util.List;
import java.util.Map;

/**
 * Abstract Loader class to provide an interface with a {@link #load(boolean)}
 * method which enables triggering change analysis at the beginning of load
 */
public abstract class AbstractEALoaderWithHash extends AbstractEALoader {

	/**
	 * Used as the exception message when the row limit below is exceeded.
	 */
	static final String T = "T";

	protected final HiddenIDs hiddenIds;

	/**
	 * The loader's state is used to identify misuse, especially
	 * {@link IllegalStateException}s are thrown if schedule is violated
	 */
	private enum LoaderState {
		/**
		 * at creation/before {@link #load(boolean)} is called; data is null
		 */
		INIT,

		/**
		 * after {@link #load(boolean)} is called; data is set at this point
		 */
		HASHED,

		/**
		 * after {@link #createModel()} is called; at this point data is
		 * set to null.
		 */
		LOADED
	}

	/**
	 * The state only moves INIT to HASHED to LOADED and is never reset, so each instance loads
	 * exactly once.
	 */
	private LoaderState state = LoaderState.INIT;
	private List<Map<String, Object>> data;

	AbstractEALoaderWithHash(EAFactoryContext context, List<CrossReference> crossReferences) {
		this(context, crossReferences, null);
	}

	AbstractEALoaderWithHash(EAFactoryContext context, List<CrossReference> crossReferences, HiddenIDs hiddenIds) {
		super(context, crossReferences);
		this.hiddenIds = hiddenIds;
	}

	/**
	 * Loads the data from the database, but does not yet create model elements,
	 * i.e. is needed to perform change analysis, and then call
	 * {@link #createModel()}
	 *
	 * @param computeDataHash When true, the hash is computed for the loaded data.
	 * @return the hashcode of the data, if it was computed, 0 otherwise
	 */
	public final int load(boolean computeDataHash) {
		if (state != LoaderState.INIT) {
			throw new IllegalStateException("Hash can only be loaded once");
		}
		if (data != null) {
			throw new IllegalStateException("Data must not yet be loaded!");
		}
		// Subclasses must return a non-null list; returning empty is how they signal a failure or
		// an empty result.
		data = loadDataFromDatabase();
		if (data == null) {
			throw new IllegalStateException("Subclass did not provide data");
		}
		if (context.isT() && data.size() > 1000) {
			// tables with more than 1000 rows are rejected in this mode
			throw new IllegalStateException(T);
		}

		state = LoaderState.HASHED;
		// The list hash depends on row order and content. A computed hash of 0 cannot be told
		// apart from "not computed".
		return computeDataHash ? data.hashCode() : 0;
	}

	/**
	 * This method is executed in #load(boolean)
	 * @return the loaded (partial) model elements from the database
	 */
	protected abstract List<Map<String, Object>> loadDataFromDatabase();

	/**
	 * Creates the model elements and sets the state to LOADED
	 */
	final void createModel() {
		if (state != LoaderState.HASHED) {
			throw new IllegalStateException("Model can only be created if hash was loaded before.");
		}
		if (data == null) {
			throw new IllegalStateException("Data must already be loaded but it isn't!");
		}

		// If this throws, the state stays HASHED and the data is kept, so createModel can be
		// called again.
		createModelFromData(data);
		state = LoaderState.LOADED;
		// release the loaded data
		data = null;
	}

	/**
	 * This method is executed in #createModel()
	 * @param data the loaded data from #loadDataFromDatabase()
	 */
	protected abstract void createModelFromData(List<Map<String, Object>> data);

}
