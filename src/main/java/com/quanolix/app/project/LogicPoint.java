package com.quanolix.app.project;

import android.content.Context;
import android.view.View;

import app.core.AppUtils;
import app.core.StringCache;
import app.relay.PointValue;
import app.relay.ProtocolReader;

/**
 * Evaluates up to two conditions on named points, shows one of three texts, and toggles the
 * visibility of target points.
 */
public final class LogicPoint extends FormField
{
	/* evaluation results */
	private static final int LOGIC_UNSET = 0, LOGIC_INACTIVE = 1, LOGIC_ACTIVE = 2;

	/* ways to combine the two conditions */
	private static final int LOGIC_ONE = 0, LOGIC_AND = 1, LOGIC_OR = 2;

	/* comparison operators */
	private static final int COMPARE_EQUAL = 0, COMPARE_UNEQUAL = 1, COMPARE_LESS = 2, COMPARE_GREATER = 3,
		COMPARE_LESS_OR_EQUAL = 4, COMPARE_GREATER_OR_EQUAL = 5, COMPARE_CONTAINS = 6, COMPARE_NOT_CONTAINS = 7;

	private final String[] sourceNames = new String[2];
	private final int[] operators = new int[2];
	private final String[] compareValues = new String[2];
	private final int logicMode;
	private final String emptyText, falseText, trueText;
	private final int[] targets; /* point ids */
	private boolean active;
	private int state;

	/*
	Creates a logic point
	*/
	public LogicPoint(Project project, ProtocolReader stream) throws Exception
	{
		super(project, stream);

		sourceNames[0] = stream.readString();
		operators[0] = stream.readInt();
		compareValues[0] = stream.readString();
		if (project.version >= 35)
		{
			logicMode = stream.readInt();
			sourceNames[1] = stream.readString();
			operators[1] = stream.readInt();
			compareValues[1] = stream.readString();
		}
		else
			logicMode = LOGIC_ONE;
		// Older streams lack these texts and use "", "False" and "True".
		emptyText = (project.version >= 29 ? stream.readString() : "");
		falseText = (project.version >= 28 ? stream.readString() : "False");
		trueText = (project.version >= 28 ? stream.readString() : "True");
		if (project.version < 18)
			hidable = true;

		targets = new int[stream.readCount()];
		for (int i = 0; i < targets.length; i++)
			targets[i] = stream.readInt();
	}

	/*
	Evaluates the current logic value
	*/
	private int evaluateLogic()
	{
		int[] states = new int[] { 0, 0 };
		for (int i = 0; i < 2; i++)
		{
			FormField field = PointRegistry.findPoint(sourceNames[i]);
			// A missing source makes the whole result unset, even in OR mode.
			if (field == null) /* field not found? */
				return LOGIC_UNSET;

			/* compare the values of both fields */
			String left = StringCache.intern(field.value.toString());
			String right = StringCache.intern(PointRegistry.expandText(compareValues[i], this));

			/* strings and complex comparison can't handle numeric types, so process them separately */
			double leftNumber = 0, rightNumber = 0;
			// Operators 2 to 5 are numeric. If either side fails to parse, they evaluate as
			// inactive.
			boolean numOp = (operators[i] > COMPARE_UNEQUAL && operators[i] < COMPARE_CONTAINS), hasNums = false;
			if (numOp)
			{
				try
				{
					leftNumber = AppUtils.parseDouble(left);
					rightNumber = AppUtils.parseDouble(right);
					hasNums = true;
				}
				catch (Exception ex)
				{
					hasNums = false;
				}
			}

			/* execute the actual comparison */
			int state;
			switch (operators[i])
			{
			case COMPARE_EQUAL:
				state = left.equals(right) ? LOGIC_ACTIVE : LOGIC_INACTIVE;
				break;

			case COMPARE_UNEQUAL:
				state = left.equals(right) ? LOGIC_INACTIVE : LOGIC_ACTIVE;
				break;

			case COMPARE_LESS:
				state = (hasNums && leftNumber < rightNumber) ? LOGIC_ACTIVE : LOGIC_INACTIVE;
				break;

			case COMPARE_GREATER:
				state = (hasNums && leftNumber > rightNumber) ? LOGIC_ACTIVE : LOGIC_INACTIVE;
				break;

			case COMPARE_LESS_OR_EQUAL:
				state = (hasNums && leftNumber <= rightNumber) ? LOGIC_ACTIVE : LOGIC_INACTIVE;
				break;

			case COMPARE_GREATER_OR_EQUAL:
				state = (hasNums && leftNumber >= rightNumber) ? LOGIC_ACTIVE : LOGIC_INACTIVE;
				break;

			case COMPARE_CONTAINS:
				// Case-sensitive; an empty compare value is always contained.
				state = left.indexOf(right) >= 0 ? LOGIC_ACTIVE : LOGIC_INACTIVE;
				break;

			case COMPARE_NOT_CONTAINS:
				state = left.indexOf(right) < 0 ? LOGIC_ACTIVE : LOGIC_INACTIVE;
				break;

			default:
				state = LOGIC_INACTIVE;
				break;
			}

			/* classify the result of this condition */
			if (state == LOGIC_ACTIVE)
				states[i] = LOGIC_ACTIVE;
			else if (left.length() == 0) /* unset? */
				states[i] = LOGIC_UNSET;
			else if (field instanceof MathPoint && left.equals("0"))
				states[i] = LOGIC_UNSET;
			else
				states[i] = LOGIC_INACTIVE;

			// In single mode the second condition is never looked up or compared.
			if (i == 0 && logicMode == LOGIC_ONE) /* make a single evaluation? */
				return states[0]; /* yes, return the result of the first one */
		}
		// An unknown logicMode gives unset.
		switch (logicMode)
		{
		case LOGIC_AND: /* return value = active if 1st & 2nd active, unset if either unset */
			if (states[0] == LOGIC_ACTIVE && states[1] == LOGIC_ACTIVE)
				return LOGIC_ACTIVE;
			return (states[0] == LOGIC_UNSET || states[1] == LOGIC_UNSET ? LOGIC_UNSET : LOGIC_INACTIVE);
		case LOGIC_OR: /* return value = active if either 1st or 2nd active, inactive only if both inactive */
			if (states[0] == LOGIC_ACTIVE || states[1] == LOGIC_ACTIVE)
				return LOGIC_ACTIVE;
			return (states[0] == LOGIC_INACTIVE && states[1] == LOGIC_INACTIVE ? LOGIC_INACTIVE : LOGIC_UNSET);
		default:
			return LOGIC_UNSET;
		}
	}

	/*
	Propagates the new condition state to its text representation
	*/
	private void updateText()
	{
		if (name.length() == 0)
			return; /* unnamed points have no text representation */
		
		String text;
		switch (state)
		{
		case LOGIC_UNSET: text = emptyText; break;
		case LOGIC_INACTIVE: text = falseText; break;
		case LOGIC_ACTIVE: text = trueText; break;
		default: return;
		}
		setValueFromText(text);
	}

	/*
	Sends out a change notification to all applicable targets (with display state)
	*/
	private boolean notifyTargets(boolean dependents)
	{
		boolean any = false;
		for (int id : targets)
		{
			FormField field = PointRegistry.findPointById(id);
			if (field != null)
			{
				// Only targets for which setVisible returns true are counted and cascaded to.
				if (field.setVisible(active))
				{
					// Cascades only to dependent logic and link points, and only when requested.
					if (dependents && (field instanceof LogicPoint || field instanceof LinkPoint))
						field.onDependencyChanged(this);
					any = true;
				}
			}
		}
		return any;
	}

	/*
	Called when the page has been activated and the controls can be interacted with
	*/
	@Override public void onReady()
	{
		super.onReady();

		/* register as a dependent of the source fields */
		FormField field = PointRegistry.findPoint(sourceNames[0]);
		if (field != null)
			field.addDependent(this);
		// The second source is registered only when two conditions are combined.
		if (logicMode > LOGIC_ONE)
		{
			field = PointRegistry.findPoint(sourceNames[1]);
			if (field != null)
				field.addDependent(this);
		}

		/* expand fields when needed */
		PointRegistry.expandText(trueText, this);
		PointRegistry.expandText(falseText, this);
		PointRegistry.expandText(emptyText, this);
	}

	/*
	Called when a field that this point depends on got a new value
	*/
	@Override public void onDependencyChanged(FormField field)
	{
		int newState = evaluateLogic();
		// A hidden logic point never counts as active, so it hides its targets.
		boolean nowActive = (visible && newState == LOGIC_ACTIVE);
		state = newState;

		updateText(); /* update the point's text */
		// Targets are notified only when the active state flips.
		if (active != nowActive) /* active state changed? */
		{
			active = nowActive;
			notifyTargets(true);
		}
	}

	/*
	Applies a new text to the point
	*/
	@Override public void setValueFromText(String text)
	{
		// Stored text is always field-expanded first.
		super.setValue(PointValue.fromString(PointRegistry.expandText(text, null)));
	}

	/*
	Applies a new value to the point
	*/
	@Override public void setValue(PointValue value)
	{
		super.setValue(PointValue.fromString(PointRegistry.expandText(value.toString(), null)));
	}

	/*
	Refreshes the point's text
	*/
	@Override public void refreshText()
	{
		super.refreshText();
		state = evaluateLogic();
		active = (visible && state == LOGIC_ACTIVE);
		updateText(); /* show the new logic value in the text field */
		// false: the visibility is applied without cascading to dependent points.
		notifyTargets(false); /* apply the new display state to all targets */
	}

	/*
	Setup the view controls
	*/
	@Override public View createView(Context context)
	{
		return null; /* the point does not require any user interface */
	}
}
