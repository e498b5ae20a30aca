/*
 * One typed value of a push action. It is written as a type byte followed by a payload whose size
 * and Java class depend on the type.
 */
package org.tellanor.flashapi.actions;

import java.io.IOException;
import java.io.Serializable;

import org.tellanor.flashapi.FlashOutputStream;

/**
 * Запись для действия Push
 */
class PushItem implements Serializable
{
	protected static final int PUSH_TYPE_STRING = 0;
	protected static final int PUSH_TYPE_FLOAT = 1;
	protected static final int PUSH_TYPE_NULL = 2;
	protected static final int PUSH_TYPE_UNDEFINED = 3;
	protected static final int PUSH_TYPE_REGISTER = 4;
	protected static final int PUSH_TYPE_BOOLEAN = 5;
	protected static final int PUSH_TYPE_DOUBLE = 6;
	protected static final int PUSH_TYPE_INTEGER = 7;
	protected static final int PUSH_TYPE_CONST8 = 8;
	protected static final int PUSH_TYPE_CONST16 = 9;
	
	/**
	 * The value's class must match the type: String, Float, Byte for a register or 8-bit constant,
	 * Boolean, Double, or Integer for an integer or 16-bit constant. Otherwise write fails with a
	 * ClassCastException.
	 */
	int type;
	Object value;

	PushItem(int type, Object value)
	{
		super();
		this.type = type;
		this.value = value;
	}

	int getLength()
	{
		// The leading 1 counts the type byte; each case adds the payload size that write emits for
		// that type.
		int result = 1;
		switch (type)
		{
			case PUSH_TYPE_STRING:
				// This counts the string's characters plus one byte, so it must agree with the
				// number of bytes writeString emits for the value.
				result += ((String) value).length() + 1;
				break;
			case PUSH_TYPE_FLOAT:
				result += 4;
				break;
			case PUSH_TYPE_NULL:
			case PUSH_TYPE_UNDEFINED:
				break;
			case PUSH_TYPE_REGISTER:
				result++;
				break;
			case PUSH_TYPE_BOOLEAN:
				result++;
				break;
			case PUSH_TYPE_DOUBLE:
				result += 8;
				break;
			case PUSH_TYPE_INTEGER:
				result += 4;
				break;
			case PUSH_TYPE_CONST8:
				result++;
				break;
			case PUSH_TYPE_CONST16:
				result += 2;
				break;
			default:
				// Unknown types throw here, and write rejects the same types the same way.
				throw new UnsupportedOperationException("Unknown type of push item");
		}
		return result;
	}

	void write(FlashOutputStream fs) throws IOException
	{
		// The type byte comes first, and the payload follows in the layout that getLength counts.
		fs.writeUI8(type);
		switch (type)
		{
			case PUSH_TYPE_STRING:
				fs.writeString((String) value);
				break;
			case PUSH_TYPE_FLOAT:
				fs.writeFloat(((Float) value).floatValue());
				break;
			case PUSH_TYPE_NULL:
			case PUSH_TYPE_UNDEFINED:
				break;
			case PUSH_TYPE_REGISTER:
				fs.writeUI8(((Byte) value).intValue());
				break;
			case PUSH_TYPE_BOOLEAN:
				fs.writeUI8(((Boolean) value).booleanValue() ? 1 : 0);
				break;
			case PUSH_TYPE_DOUBLE:
				fs.writeDouble(((Double) value).doubleValue());
				break;
			case PUSH_TYPE_INTEGER:
				fs.writeUI32(((Integer) value).longValue());
				break;
			case PUSH_TYPE_CONST8:
				fs.writeUI8(((Byte) value).intValue());
				break;
			case PUSH_TYPE_CONST16:
				fs.writeUI16(((Integer) value).intValue());
				break;
			default:
				throw new UnsupportedOperationException("Unknown type of push item");
		}
	}

}
