package com.quanolix.app.project;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quanolix.app.R;

import app.core.AppUtils;
import app.core.DecimalKeyListener;
import app.core.NumberFormatter;
import app.relay.PointValue;
import app.relay.ProtocolReader;
import app.relay.ProtocolWriter;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

/** Represents a math point field with expression value */
public final class MathPoint extends FormField implements TextWatcher
{
	private final int precision;
	private final int rounding;
	private final String expression;
	private final boolean locked;
	private final int width;
	private EditText editText;
	private Node[] nodes;
	
	/** Implemented by all types of items that can appear in expressions */
	public interface Evaluable
	{
		double evaluate() throws Exception;
	}
	
	/**
	 * Reads an instance of this field from the protocol reader
	 * @param project The project to which this field belongs
	 * @param r The reader to read from
	 * @throws Exception If the field data could not be read from the model source
	 */
	public MathPoint(Project project, ProtocolReader r) throws Exception
	{
		super(project, r);
		expression = r.readByteString();
		locked = r.readBoolean();
		// Fields must be read in stream order. Before project version 21, width is stored in units
		// five times larger. Before version 13, precision is absent and defaults to -1.
		width = r.readInt() * (project.version < 21 ? 5 : 1);
		precision = project.version >= 13 ? r.readInt() : -1;
	
		rounding = attributes.getInt("rounding", 0);
	}
	
	/** Evaluates the point using the given compiled expression */
	private double evaluateNodes() throws Exception
	{
		// The stack has a fixed size of 256. Pushes are not bounds-checked, so a deeper expression
		// throws an index exception, which onDependencyChanged shows as #ERR#.
		final double[] stack = new double[256];
		int sp = 0;
		int ip = 0;
		while(ip < nodes.length)
		{
			final Node node = nodes[ip];
			switch(node.opcode)
			{
				// Binary operation
				case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8:
				case 9: case 10: case 11: case 12: case 13:
				{
					if(sp < 2) throw new Exception("Stack fault");
					// Operands pop in reverse order: op1 is the right-hand operand, pushed last,
					// and op2 is the left. For "8 - 3" the stack holds 8, 3, so op1 = 3, op2 = 8
					// and the result is 5.
					final double op1 = stack[--sp];
					final double op2 = stack[--sp];
					final double res;
					switch(node.opcode)
					{
						case 0: res = Math.pow(op2, op1); break;
						case 1: res = op2 * op1; break;
						case 2: res = op2 / op1; break;
						// This is not Java's %. The quotient is rounded to the nearest integer, so
						// IEEEremainder(5, 3) is 5 - 3*2 = -1.
						case 3: res = Math.IEEEremainder(op2, op1); break;
						case 4: res = op2 + op1; break;
						case 5: res = op2 - op1; break;
						case 6: res = op2 > op1 ? 1.0 : 0.0; break;
						case 7: res = op2 < op1 ? 1.0 : 0.0; break;
						case 8: res = op2 >= op1 ? 1.0 : 0.0; break;
						case 9: res = op2 <= op1 ? 1.0 : 0.0; break;
						case 10: res = op2 != op1 ? 1.0 : 0.0; break;
						case 11: res = op2 == op1 ? 1.0 : 0.0; break;
						// Any nonzero value counts as true. Both operands are already evaluated,
						// so nothing short-circuits.
						case 12: res = op2 != 0 && op1 != 0 ? 1.0 : 0; break;
						case 13: res = op2 != 0 || op1 != 0 ? 1.0 : 0; break;
						default: throw new Exception("Unknown expression opcode");
					}
					stack[sp++] = res;
					break;
				}
				
				// Unary operation
				case 100: case 101: case 102: case 103: case 104: case 105: case 106: case 107: case 108:
				case 109: case 110: case 111: case 112: case 113: case 114: case 115: case 116: case 117:
				case 118: case 119: case 120: case 121: case 122: case 123: case 124: case 125: case 126: case 127:
				{
					if(sp < 1) throw new Exception("Stack fault");
					final double op = stack[--sp];
					final double res;
					switch(node.opcode)
					{
						case 100: res = Math.abs(op); break;
						case 101: res = Math.sqrt(op); break;
						case 102: res = Math.log10(op); break;
						case 103: res = Math.log(op); break;
						case 104: res = Math.exp(op); break;
						case 105: res = Math.sin(op); break;
						case 106: res = Math.cos(op); break;
						case 107: res = Math.tan(op); break;
						case 108: res = Math.asin(op); break;
						case 109: res = Math.acos(op); break;
						case 110: res = Math.atan(op); break;
						case 111: res = Math.sinh(op); break;
						case 112: res = Math.cosh(op); break;
						case 113: res = Math.tanh(op); break;
						case 114: res = op * (Math.PI / 180); break;
						case 115: res = op * (180 / Math.PI); break;
						case 116: res = 1 / op; break;
						case 117: res = (int)op; break;
						case 118: // irnd
						case 119: // frnd
							res = irnd(op, node.opcode == 119); break;
						case 120: res = TimePoint.toCalendar(op, false).get(Calendar.YEAR); break;
						case 121: res = TimePoint.toCalendar(op, false).get(Calendar.MONTH) + 1; break;
						case 122: res = TimePoint.toCalendar(op, false).get(Calendar.DATE); break;
						// Only values from 0 to 1440 inclusive pass true to toCalendar. Year,
						// month and day always pass false.
						case 123: res = TimePoint.toCalendar(op, op >= 0 && op <= 1440).get(Calendar.HOUR_OF_DAY); break;
						case 124: res = TimePoint.toCalendar(op, op >= 0 && op <= 1440).get(Calendar.MINUTE); break;
						case 125: res = TimePoint.toCalendar(op, op >= 0 && op <= 1440).get(Calendar.SECOND); break;
						case 126: res = -op; break;
						case 127: res = op != 0 ? 0 : 1; break;
						default: throw new Exception("Unknown expression opcode");
					}
					stack[sp++] = res;
					break;
				}
				
				case 300:
					// Constant node
					stack[sp++] = ((ConstantNode)node).value;
					break;
				
				case 301:
				{
					// Point reference node
					final PointRef ref = (PointRef)node;
					stack[sp++] = pointValue(ref.point);
					break;
				}
				
				case 202: // Jump
					// A target is the index of the next node to run. One is subtracted because
					// ip++ at the end of the loop adds it back.
					ip = ((JumpNode)node).target - 1;
					break;
					
				case 203: // Conditional Jump
				{
					if(sp == 0) throw new Exception("Stack fault");
					if(stack[--sp] == 0) ip = ((JumpNode)node).target - 1;
					break;
				}
				
				default:
					throw new Exception("Unknown expression opcode");
			}
			ip++;
		}
		
		// A well-formed program leaves exactly one value on the stack.
		if(sp != 1) throw new Exception("Stack fault");
		return stack[0];
	}
	
	/**
	 * Generates a random number that is based on the value of the project session id and the field's name.
	 * @param max The range of the number. If fraction is set, multiply by this number.
	 * @param fraction If set, return max times a fraction from 0 to 1. If false, return the random number modulo max
	 * @return A number that is based on the project's session id and the point name
	 * @throws Exception if max is negative and fraction is not set
	 */
	private double irnd(double max, boolean fraction) throws Exception
	{
		int i = 0;
		try
		{
			// Get the random number using the session id
			// and the name of the point
			final MessageDigest md = MessageDigest.getInstance("SHA1");
			if(project.session != null)
			{
				final ByteArrayOutputStream os = new ByteArrayOutputStream();
				final ProtocolWriter w = new ProtocolWriter(os);
				w.writeUuid(project.session.sessionId);
				w.flush();
				md.update(os.toByteArray());
				w.close();
			}
			// The point name is hashed after the session id. Without a session, only the name is
			// hashed.
			md.update(Charset.forName("UTF-16LE").encode(name).array());
			final byte[] hash = md.digest();
			
			// The first four hash bytes are combined as a little-endian signed int. If hashing
			// fails, i stays 0.
			i = (hash[0] & 0xff) |
			((hash[1] << 8) & 0xff00) |
			((hash[2] << 16) & 0xff0000) |
			((hash[3] << 24) & 0xff000000);
		}
		catch(Exception e)
		{
			// Failed
		}
		
		if(fraction)
		{
			// i read as unsigned over 0xFFFFFFFF gives a fraction from 0 to 1. The result depends
			// only on the session id and the point name, never on when the expression is evaluated.
			return max * ((i & 0xFFFFFFFFL) / (double) 0xFFFFFFFFL);
		}
		else
		{
			final int imax = (int)max;
			if(imax < 0) throw new Exception("IRND range is negative");
			// max is truncated first, so 2.9 becomes 2. Because i is signed, the result can be
			// negative: -7 % 5 is -2.
			return imax != 0 ? (i % imax) : 0;
		}
	}
	
	/**
	 * Returns the value of a point/expression
	 * @param point The point or expression to evaluate
	 * @return The value of the point
	 * @throws Exception If the point could not be evaluated
	 */
	private static double pointValue(FormField point) throws Exception
	{
		switch(point.value.getEncoding())
		{
			// Empty counts as 0, and Bool as 1 or 0. Other types are read from their text.
			case Empty: return 0;
			case Byte: return point.value.getByte();
			case Short: return point.value.getShort();
			case Int: return point.value.getInt();
			case Float: return point.value.getFloat();
			case Bool: return point.value.getBool() ? 1.0 : 0.0;
		}
		
		String input = point.value.toString();
		if(input == null) return 0;
		input = input.trim();
		if(input.isEmpty()) return 0;
		if(point instanceof Evaluable) return ((Evaluable)point).evaluate();

		// Semicolon-separated values are summed, and any part that does not parse counts as 0. For
		// example, "1;x;2.5" gives 3.5.
		if(input.contains(";"))
		{
			double sum = 0;
			for(String s : input.split(";"))
			{
				sum += AppUtils.parseDouble(s.trim(), 0);
			}
			return sum;
		}

		// If neither locale format parses the text, Double.parseDouble throws. The caller turns
		// that into #ERR# or 0.
		return Double.parseDouble(parseNumber(input));
	}

	private static String parseNumber(String input)
	{
		Number currency, number;
		try
		{
			// The default locale's currency format is tried before the plain number format.
			// parse() reads only a leading prefix, so "12abc" yields 12.
			NumberFormat form = NumberFormat.getCurrencyInstance();
			form.setMinimumFractionDigits(2);
			currency = form.parse(input);
			// new BigDecimal(double) writes the exact binary value, and parsing that string
			// returns the same double.
			if(currency != null) return String.valueOf(new BigDecimal(currency.doubleValue()));
		}
		catch(ParseException e) { }

		try
		{
			NumberFormat form2 = NumberFormat.getNumberInstance();
			form2.setMinimumFractionDigits(2);
			number = form2.parse(input);
			if(number != null) input = String.valueOf(new BigDecimal(number.doubleValue()));
		}
		catch(ParseException n) { }

		return input;
	}
	
	/**
	 * Compiles an expression into a contiguous array of nodes
	 */
	private final class ExpressionCompiler
	{
		private final String source;
		private final int length;
		private final ArrayList<Node> nodes = new ArrayList<Node>();
		private final String[] functionNames = new String[] {
			"abs", "sqrt", "log", "ln", "exp",
			"sin", "cos", "tan", "asin", "acos", "atan",
			"sinh", "cosh", "tanh",
			"deg2rad", "rad2deg",
			"inv", "int", "irnd", "frnd",
			"year", "month", "day",
			"hour", "minute", "second"
		};
		private int position;
		
		/**
		 * Parses the expression on a separate thread with a 128 KiB stack and waits for it to finish
		 */
		private final class CompilerThread implements Runnable
		{
			private Exception error;
			
			public CompilerThread()
			{
				try
				{
					// Parsing recurses through about sixteen methods per nested parenthesis, so it
					// runs on its own thread with a 128 KiB stack. join() blocks the caller and
					// makes the thread's writes to error and nodes visible afterwards.
					final Thread t = new Thread(Thread.currentThread().getThreadGroup(), this, "ExpressionCompiler", 128 * 1024);
					t.start();
					t.join();
					
					if(error != null) throw error;
				}
				catch(Throwable e)
				{
					// Rethrows the parse exception unchanged, even though it is checked, so
					// callers see the original error.
					throw sneakyThrow(e);
				}
			}
			
			@Override
			public void run()
			{
				try
				{
					parseExpression();
					// Text left over after the whole expression is an error, not ignored.
					skipWhitespace();
					if(position < length) throw new Exception("Unexpected: " + source.substring(position));
				}
				catch(Exception e)
				{
					error = e;
				}
			}
			
			/** Rethrows the given throwable without wrapping it */
			@SuppressWarnings("unchecked")
			private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
			{
				throw (T) thrown;
			}
		}
		
		/**
		 * Creates a new compiler for the given expression
		 * @param source The source expression to compile
		 */
		public ExpressionCompiler(String source)
		{
			this.source = source;
			length = source.length();
			new CompilerThread();
		}
		
		/** Returns the compiled nodes */
		public Node[] toNodes()
		{
			return nodes.toArray(new Node[0]);
		}
		
		/** Parses the expression and writes instructions to the list */
		private void parseExpression() throws Exception
		{
			parseConditional();
		}
		
		/** Parses <code>boolean ? true_result : false_result</code> */
		private void parseConditional() throws Exception
		{
			parseOr();
			while(matchToken("?", false))
			{
				// Emitted layout: condition, 203 (jump to the else branch when the popped value is
				// 0), then-branch, 202 (jump past the else branch), else-branch. Each jump is
				// emitted with target 0 and patched once the branch after it has been emitted.
				final int jumpToElse = emitJump(0x00cb, 0); // jump if false
				parseExpression();
				final int jumpToEnd = emitJump(0x00ca, 0); // BR
				patchJump(jumpToElse);
				if(!matchToken(":", false)) throw new Exception("Expected: ':'");
				parseExpression();
				patchJump(jumpToEnd);
			}
		}
		
		/** Parses <code>op1 | op2</code> */
		private void parseOr() throws Exception
		{
			parseAnd();
			while(matchToken("|", false))
			{
				parseAnd();
				emit(0x000d);
			}
		}
		
		/** Parses <code>op1 & op2</code> */
		private void parseAnd() throws Exception
		{
			parseEquals();
			while(matchToken("&", false))
			{
				parseEquals();
				emit(0x000c);
			}
		}
		
		/** Parses <code>op1 = op2</code> */
		private void parseEquals() throws Exception
		{
			parseNotEquals();
			while(matchToken("=", false))
			{
				parseNotEquals();
				emit(0x000b);
			}
		}
		
		/** Parses <code>op1 != op2</code> */
		private void parseNotEquals() throws Exception
		{
			parseLessOrEqual();
			while(matchToken("!=", false))
			{
				parseLessOrEqual();
				emit(0x000a);
			}
		}
		
		/** Parses <code>op1 <= op2</code> */
		private void parseLessOrEqual() throws Exception
		{
			parseGreaterOrEqual();
			while(matchToken("<=", false))
			{
				parseGreaterOrEqual();
				emit(0x0009);
			}
		}
		
		/** Parses <code>op1 >= op2</code> */
		private void parseGreaterOrEqual() throws Exception
		{
			parseLessThan();
			while(matchToken(">=", false))
			{
				parseLessThan();
				emit(0x0008);
			}
		}
		
		/** Parses <code>op1 < op2</code> */
		private void parseLessThan() throws Exception
		{
			parseGreaterThan();
			while(true)
			{
				// "<=" is only peeked, not consumed, so it is not split into "<" followed by "=".
				// This level returns and the enclosing "<=" loop consumes it.
				if(matchToken("<=", true)) break;
				if(matchToken("<", false))
				{
					parseGreaterThan();
					emit(0x0007);
				}
				else
				{
					break;
				}
			}
		}
		
		/** Parses <code>op1 > op2</code> */
		private void parseGreaterThan() throws Exception
		{
			parseSubtraction();
			while(true)
			{
				// Peeks ">=" without consuming it, for the same reason as in parseLessThan.
				if(matchToken(">=", true)) break;
				if(matchToken(">", false))
				{
					parseSubtraction();
					emit(0x0006);
				}
				else
				{
					break;
				}
			}
		}
		
		/** Parses <code>op1 - op2</code> */
		private void parseSubtraction() throws Exception
		{
			parseAddition();
			while(matchToken("-", false))
			{
				parseAddition();
				emit(0x0005);
			}
		}
		
		/** Parses <code>op1 + op2</code> */
		private void parseAddition() throws Exception
		{
			parseModulo();
			while(matchToken("+", false))
			{
				parseModulo();
				emit(0x0004);
			}
		}
		
		/** Parses <code>op1 % op2</code> */
		private void parseModulo() throws Exception
		{
			parseDivision();
			while(matchToken("%", false))
			{
				parseDivision();
				emit(0x0003);
			}
		}
		
		/** Parses <code>op1 / op2</code> */
		private void parseDivision() throws Exception
		{
			parseMultiplication();
			while(matchToken("/", false))
			{
				parseMultiplication();
				emit(0x0002);
			}
		}
		
		/** Parses <code>op1 * op2</code> */
		private void parseMultiplication() throws Exception
		{
			parsePower();
			while(matchToken("*", false))
			{
				parsePower();
				emit(0x0001);
			}
		}
		
		/** Parses <code>op1 ^ op2</code> */
		private void parsePower() throws Exception
		{
			// Operators at one level associate to the left. Each level calls the next tighter one,
			// so "*" binds tighter than "/", "/" tighter than "%", and "+" tighter than "-". For
			// example, "2^3^2" is 64 and "8 / 2 * 2" is 2.
			parseUnary();
			while(matchToken("^", false))
			{
				parseUnary();
				emit(0x0000);
			}
		}
		
		/** Parses the negation and not operators */
		private void parseUnary() throws Exception
		{
			// Only "!" followed by "-" is accepted, and both bind tighter than "^". So "-2^2"
			// evaluates to 4, and "-!x" fails because parsePrimary does not accept "!".
			final boolean not = matchToken("!", false);
			final boolean neg = matchToken("-", false);
			parsePrimary();
			if(neg) emit(0x007e);
			if(not) emit(0x007f);
		}
		
		/** Parses parenthesized expressions or references to points and functions */
		private void parsePrimary() throws Exception
		{
			if(matchToken("(", false))
			{
				parseExpression();
				if(!matchToken(")", false)) throw new Exception("Expected: )");
			}
			else
			{
				// Constant number
				double number = parseNumber();
				if(!Double.isNaN(number))
				{
					nodes.add(new ConstantNode(number));
					return;
				}
				
				// Identifier
				final String text = parseIdentifier();
				if(text == null) throw new Exception("Expected: identifier");
				
				final String value = text.toLowerCase();
				
				// Constants (single precision values)
				if(value.equals("e"))
				{
					// These are the float-precision values of e and pi, not the double ones.
					nodes.add(new ConstantNode(2.7182817459106445));
					return;
				}
				else if(value.equals("pi"))
				{
					nodes.add(new ConstantNode(3.1415927410125732));
					return;
				}
				
				int index = -1;
				for(int i = 0; i < functionNames.length; i++)
				{
					if(functionNames[i].equals(value))
					{
						index = i;
						break;
					}
				}
				
				if(index >= 0)
				{
					// Function with single argument
					if(!matchToken("(", false)) throw new Exception("Expected: (");
					parseExpression();
					if(!matchToken(")", false)) throw new Exception("Expected: )");
					// A function's opcode is its index in functionNames plus 100. The list order
					// must match the unary cases in evaluateNodes, so inserting a name shifts
					// every later opcode. For example, "log" becomes 102 (log10) and "ln" becomes
					// 103.
					emit(index + 0x0064);
				}
				else
				{
					// Point
					final FormField item = project.getItem(text);
					// An unknown point fails compilation, and onReady then leaves nodes null,
					// which is displayed as #REF#.
					if(item == null) throw new Exception("Unknown point: " + text);
					// A self-reference still pushes this point's own value but is not registered
					// as its own dependent.
					if(item != MathPoint.this) item.addDependent(MathPoint.this);
					nodes.add(new PointRef(item));
				}
			}
		}
		
		/** Parses an identifier */
		private String parseIdentifier()
		{
			skipWhitespace();
			int i = position;
			if(i >= length) return null;
			if(!Character.isJavaIdentifierPart(source.charAt(i))) return null;
			
			do {
				i++;
				if(i >= length) break;
			} while(Character.isJavaIdentifierPart(source.charAt(i)) || source.charAt(i) == '.');
			
			final String id = source.substring(position, i);
			position = i;
			return id;
		}
		
		/** Try to parse a number */
		private double parseNumber()
		{
			skipWhitespace();
			int i = position;
			if(i >= length) return Double.NaN;
			char c = source.charAt(i);
			if((c < '0' || c > '9') && c != '.' && c != ',') return Double.NaN;
			
			do {
				i++;
				if(i >= length) break;
				c = source.charAt(i);
			} while((c >= '0' && c <= '9') || c == '.' || c == ',');
			// A digit run followed by an identifier start is not a number. For example, "2abc" is
			// parsed as an identifier and looked up as a point.
			if(Character.isJavaIdentifierStart(c)) return Double.NaN;
			final String text = source.substring(position, i);
			double value = Double.NaN;
			try {
				value = AppUtils.parseDouble(text);
				// position advances only on a successful parse, so a failed number can still be
				// read as an identifier.
				position = i;
			}
			catch(Exception e)
			{
				// Not a number
			}
			return value;
		}
		
		/** Skips over whitespace */
		private void skipWhitespace()
		{
			while(position < length && Character.isWhitespace(source.charAt(position))) position++;
		}
		
		/** Matches a token and optionally advances the position */
		private boolean matchToken(CharSequence token, boolean peek)
		{
			skipWhitespace();
			int i = position;
			final int totalLength = token.length();
			if(length - position < totalLength) return false;
			for(int index = 0; index < totalLength; index++, i++)
			{
				if(source.charAt(i) != token.charAt(index)) return false;
			}
			// With peek set, the token is only tested and position is left unchanged.
			if(!peek) position = i;
			return true;
		}
		
		/** Adds an instruction with the given opcode */
		private void emit(int opcode)
		{
			nodes.add(new Node(opcode));
		}
		
		/** Adds an instruction that jumps to a new location and returns its index */
		private int emitJump(int opcode, int target)
		{
			nodes.add(new JumpNode(opcode, target));
			return nodes.size() - 1;
		}
		
		/** Updates the target of an existing jump instruction */
		private void patchJump(int index)
		{
			((JumpNode)nodes.get(index)).target = nodes.size();
		}
	}
	
	@Override
	public void onReady()
	{
		super.onReady();
		try
		{
			nodes = new ExpressionCompiler(expression).toNodes();
		}
		catch(Exception e)
		{
			// Expression could not be parsed
			nodes = null;
		}
	}
	
	/** Recalculates the point expression */
	@Override
	public void onDependencyChanged(FormField source)
	{
		String text;
		
		// #REF# means compilation failed, and #ERR# means evaluation threw.
		if(nodes == null)
		{
			text = "#REF#";
		}
		else
		{
			double value;
			try
			{
				value = evaluateNodes();
			}
			catch(Exception e)
			{
				text = "#ERR#";
				setValueFromText(text);
				return;
			}
			
			text = NumberFormatter.format(value, precision, rounding);
		}
		setValueFromText(text);
	}

	@Override
	public void setValue(PointValue newValue)
	{
		if(applyValue(newValue) && editText != null) {
			editText.setText(newValue.toString());

			if (editText.getKeyListener() != null) {
				// The cursor is moved to the end only when the field is editable.
				editText.setSelection(editText.length());
			}
		}
	}

	@Override
	public void refreshText() {
		super.refreshText();
		// Recomputes the value from the current dependencies.
		onDependencyChanged(null);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }

	@Override
	public void afterTextChanged(Editable editable) {
		if(editText != null) {
			// Applies the typed text without calling setValue. setValue calls setText, which would
			// notify this watcher again.
			applyValue(PointValue.fromString(editText.getText().toString()));
		}
	}

	public double getNumericValue() {
		try {
			// Any failure, including #ERR# text that cannot be parsed, returns 0.
			return pointValue(this);
		} catch (Exception e) {
			return 0;
		}
	}
	
	@Override
	public View createView(Context context)
	{
		super.buildView(context, this.width > 0);
		editText = new EditText(context);

		editText.setTransformationMethod(new SingleLineTransformationMethod());
		editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		editText.setMaxLines(1);
		editText.setLines(1);

		if (!locked && !project.readOnly) {
			editText.setBackgroundResource(R.drawable.edit);
			DecimalKeyListener keyListener = new DecimalKeyListener(true, true);
			editText.setFilters(new InputFilter[] { keyListener });
			editText.setKeyListener(keyListener);
		} else {
			editText.setBackgroundResource(R.drawable.edit_static);
			editText.setKeyListener(null);
			editText.setFocusable(false);
		}

		if (width > 0) {
			editText.setMinimumWidth(FormField.dpRowHeight(width));
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = FormField.dpToPxInt(8);
			layout.addView(editText, lp);
		} else {
			layout.addView(editText);
		}
		
		// The initial text is set before the watcher is attached, so it is not sent back through
		// applyValue.
		editText.setText(value.toString());

		if(editText.getKeyListener() != null) {
			editText.addTextChangedListener(this);
		}
		
		return layout;
	}

	@Override
	public void clearViews() {
		super.clearViews();
		editText = null;
	}
	
	/** Stores the source object for a single item on the expression stack */
	private static class Node
	{
		public final int opcode;
		
		/** Creates a new node */
		public Node(int opcode)
		{
			this.opcode = opcode;
		}
	}
	
	/** A node that represents access to a point */
	private static final class PointRef extends Node
	{
		public final FormField point;
		
		/** Creates a new reference to a point */
		public PointRef(FormField point)
		{
			super(0x012d);
			this.point = point;
		}
	}
	
	/** A node that represents a constant value */
	private static final class ConstantNode extends Node
	{
		public final double value;
		
		/** Creates a new node representing a constant */
		public ConstantNode(double value)
		{
			super(0x012c);
			this.value = value;
		}
	}
	
	/** A node that stores a jump opcode */
	private static final class JumpNode extends Node
	{
		/**
		 * Not final, because patchJump sets the target after the branch has been emitted.
		 */
		public int target;
		
		/** Creates a new jump node */
		public JumpNode(int opcode, int target)
		{
			super(opcode);
			this.target = target;
		}
	}
}
