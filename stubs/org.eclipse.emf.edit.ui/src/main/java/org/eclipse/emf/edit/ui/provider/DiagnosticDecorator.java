/*
 * Stand-in for EMF's org.eclipse.emf.edit.ui.provider.DiagnosticDecorator: holds the diagnostic of a notifier
 * (a resource) so that a viewer's labels can show the problems of the objects it names.
 */
package org.eclipse.emf.edit.ui.provider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.Diagnostic;

public class DiagnosticDecorator {

	/**
	 * An adapter that keeps, of the latest diagnostic of its notifier, the worst severity per object named as first
	 * data of a (child) diagnostic; {@link #diagnosticChanged()} is told of each update.
	 */
	public abstract static class DiagnosticAdapter extends AdapterImpl {

		private final Map<Object, Integer> severities = new HashMap<>();

		/** Hands the diagnostic to the DiagnosticAdapter of the notifier, if it has one. */
		public static void update(Notifier notifier, Diagnostic diagnostic) {
			if (notifier == null) {
				return;
			}
			for (Adapter adapter : notifier.eAdapters().toArray(new Adapter[0])) {
				if (adapter instanceof DiagnosticAdapter) {
					((DiagnosticAdapter) adapter).setDiagnostic(diagnostic);
				}
			}
		}

		/** The worst severity of the diagnostics that name the object, Diagnostic.OK if none. */
		public int getSeverity(Object object) {
			return severities.getOrDefault(object, Diagnostic.OK);
		}

		protected void setDiagnostic(Diagnostic diagnostic) {
			severities.clear();
			collect(diagnostic);
			diagnosticChanged();
		}

		private void collect(Diagnostic d) {
			if (d == null) {
				return;
			}
			if (!d.getData().isEmpty() && d.getSeverity() != Diagnostic.OK) {
				severities.merge(d.getData().get(0), d.getSeverity(), Math::max);
			}
			for (Diagnostic child : d.getChildren()) {
				collect(child);
			}
		}

		@Override
		public boolean isAdapterForType(Object type) {
			return type == DiagnosticAdapter.class;
		}

		/** Called after each update of the diagnostic. */
		protected abstract void diagnosticChanged();
	}
}
