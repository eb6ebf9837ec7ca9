/*
 * Preference page that builds one boolean field for each registered stereotype resolver and
 * element contributor with a non-blank label. Each field uses the extension's label as its text
 * and as the source of its key, and the extension's description as its tooltip. Resolvers come
 * first, then contributors grouped under their category labels, then a help link. Values go to the
 * same instance-scoped store node as the coverage page.
 */
package com.syvilia.bridges.ea.uml.ui.internal.preferences;

import com.syvilia.bridges.ea.core.ui.internal.preferences.LabelFieldEditor;
import com.syvilia.bridges.ea.core.ui.internal.preferences.LinkFieldEditor;
import com.syvilia.bridges.ea.core.ui.internal.utils.PreferencesFieldEditorHelper;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.contributors.IElementContributor;
import com.syvilia.bridges.ea.uml.contributors.IStereotypeResolver;
import com.syvilia.bridges.ea.uml.internal.extensions.EAUMLExtensionManager;
import com.syvilia.bridges.ea.uml.internal.preferences.IEAUMLPreferencesConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class EAUMLExtensionsPreferencesPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage, IEAUMLPreferencesConstants {

	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		return new ScopedPreferenceStore(InstanceScope.INSTANCE,
				"com.syvilia.bridges.ea.uml");
	}
	
	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
		// The call order sets the layout: resolver fields appear above the contributor groups.
		createStereotypeResovlerFields();
		createElementContributorFields();
	}

	private void createElementContributorFields() {
		Map<String, List<String>> contributorDescriptions = new HashMap<String, List<String>>();
		Map<String, String> toolTips = new HashMap<String, String>();
		List<IElementContributor> allElementContributors = EAUMLExtensionManager.ALL_ELEMENT_CONTRIBUTORS;
		for (IElementContributor contributor : allElementContributors) {
			// Contributors with a null or blank label are skipped entirely, so they get no field
			// and no key.
			if (!(contributor.getLabel() == null || contributor.getLabel().trim().isEmpty())) {
				MapUtils.addToListMap(contributorDescriptions, contributor.getCategoryLabel(), contributor.getLabel());
				// Tooltips are keyed by label, so contributors sharing a label share one tooltip,
				// and the last one put wins.
				toolTips.put(contributor.getLabel(), contributor.getDescription());
			}
		}
		// The HashMap gives no fixed group order; a null category still gets a spacer but no
		// heading.
		for (String description : contributorDescriptions.keySet()) {
			new LabelFieldEditor("", getFieldEditorParent());
			if(description != null) {
				new LabelFieldEditor(description, getFieldEditorParent());
			}
			for (String label : contributorDescriptions.get(description)) {
				// The key is derived from the label, so changing a contributor's label moves its
				// value to a different stored key.
				String key = LABEL_TO_KEY_CONVERTER.convert(label);
				addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), key, label, toolTips.get(label)));
			}
		}
		new LabelFieldEditor("", getFieldEditorParent());
		String label = "";
		// toolTips is empty only when no contributor has a label; then the text reads "(See
		// <A>help</A> for detailed information)" without mentioning tooltips.
		if (toolTips.isEmpty()) {
			label += "(See";
		} else {
			label += "(See tooltips or";
		}
		label += " <A>help</A> for detailed information)";
		LinkFieldEditor
				.createHelpLink(label, "/com.syvilia.bridges.ea.uml.doc/doc/ui/ui.html#Extensions",
						getFieldEditorParent());
	}

	private void createStereotypeResovlerFields() {
		new LabelFieldEditor("Stereotype Resolution strategies:", getFieldEditorParent());
		List<IStereotypeResolver> allStereotypeResolvers = EAUMLExtensionManager.ALL_STEREOTYPE_RESOLVERS;
		for (IStereotypeResolver resolver : allStereotypeResolvers) {
			// Resolvers with blank labels are skipped, as contributors are above.
			if (resolver.getLabel() == null || resolver.getLabel().trim().isEmpty()) continue;
			String key = LABEL_TO_KEY_CONVERTER.convert(resolver.getLabel());
			addField(PreferencesFieldEditorHelper.createBooleanFieldEditor(getFieldEditorParent(), key, resolver.getLabel(), resolver
					.getDescription()));
		}
	}

}
