/*
 * Adds and removes one builder, named by an id given at construction, in the build spec of the
 * project that the platform sets through setProject. configure appends a command for the builder
 * at the end of the spec unless one with that id is present, so it runs after the existing
 * builders; deconfigure removes every command with that id and writes the description back only
 * when one was removed.
 */
package com.syvilia.bridges.ea.examples.runtime.internal.natures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * A nature that adds one builder to its project. The builder runs last, after the builders
 * already there (Java, Xtext), so it sees their output.
 */
public abstract class AbstractEABridgeNature implements IProjectNature {

	private final String builderId;
	private IProject project;

	protected AbstractEABridgeNature(String builderId) {
		this.builderId = builderId;
	}

	@Override
	public void configure() throws CoreException {
		IProjectDescription description = project.getDescription();
		List<ICommand> commands = new ArrayList<>(Arrays.asList(description.getBuildSpec()));
		// Returns early on a match, so configuring twice leaves a single command.
		for (ICommand command : commands) {
			if (builderId.equals(command.getBuilderName())) {
				return;
			}
		}
		ICommand command = description.newCommand();
		command.setBuilderName(builderId);
		commands.add(command);
		description.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
		project.setDescription(description, null);
	}

	@Override
	public void deconfigure() throws CoreException {
		IProjectDescription description = project.getDescription();
		List<ICommand> commands = new ArrayList<>(Arrays.asList(description.getBuildSpec()));
		if (commands.removeIf(command -> builderId.equals(command.getBuilderName()))) {
			description.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
			project.setDescription(description, null);
		}
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
