/*
 * Text field that holds a number in a chosen radix, hexadecimal by default. Its inner document
 * filters every insert: characters invalid for the current format are stripped, only trailing
 * characters within maxStringLength (8 by default) are kept, and letters are upper-cased.
 * getLongValue and setLongValue convert between the text and a long in the current radix.
 * setNumberFormat reads the value in the old radix, switches, and writes it back.
 */
package pde.controls;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class PecNumericTextField extends JTextField {
	private static final long serialVersionUID = 1666734506401183986L;

	public enum NumberFormat {
		/**
		 * Each pattern matches the characters that are not allowed, which insertString removes.
		 */
		BINARY("[^01]"), 
		OCTAL("[^0-7]"), 
		DECIMAL("[^0-9]"), 
		HEXADECIMAL("[^0-9A-Fa-f]"); // Should be the default

		private String invalidCharPattern;

		NumberFormat(String invalidPattern) {
			invalidCharPattern = invalidPattern;
		}
		public String getInvalidPattern() {
			return invalidCharPattern;
		}
	}

	private NumberFormat currentFormat = NumberFormat.HEXADECIMAL;

	public PecNumericTextField() {
		setDocument(new PecNumericTextDocument());
	}

	public long getLongValue() {
		long value = 0;
		String text = this.getText();
		// Empty text reads as 0. Text too large for a long makes parseLong throw
		// NumberFormatException.
		if (!text.equals("")) {
			switch (currentFormat) {
			case BINARY:
				value = Long.parseLong(this.getText(), 2);
				break;
			case OCTAL:
				value = Long.parseLong(this.getText(), 8);
				break;
			case DECIMAL:
				value = Long.parseLong(this.getText(), 10);
				break;
			case HEXADECIMAL:
				value = Long.parseLong(this.getText(), 16);
				break;
			}
		}
		return value;
	}

	public void setLongValue(long value) {
		switch (currentFormat) {
		case BINARY:
			// setText passes through the document's insert filter, so a minus sign is stripped and
			// the text is cut to the length limit.
			this.setText(Long.toString(value, 2).toUpperCase());
			break;
		case OCTAL:
			this.setText(Long.toString(value, 8).toUpperCase());
			break;
		case DECIMAL:
			this.setText(Long.toString(value, 10).toUpperCase());
			break;
		case HEXADECIMAL:
			this.setText(Long.toString(value, 16).toUpperCase());
			break;
		}
	}

	public void setNumberFormat(NumberFormat format) {
		String text = this.getText();
		long value = 0;
		if (!text.equals("")) {
			value = getLongValue();
		}
		currentFormat = format;
		if (!text.equals("")) {
			// The value can take more digits in the new radix (eight hex digits are up to ten
			// decimal ones), so the limit grows to hold them rather than cut leading digits.
			PecNumericTextDocument document = (PecNumericTextDocument) getDocument();
			// The outer class can reach this private field of its inner class directly.
			int limit = document.maxStringLength;
			document.maxStringLength = Integer.MAX_VALUE;
			setLongValue(value);
			// The limit never drops below the new text: hex FFFFFFFF becomes the 10 digits
			// 4294967295 and leaves the limit at 10, even after switching back to hex.
			document.maxStringLength = Math.max(limit, getText().length());
		}		
	}
	
	public void setMaxStringLength(int len) {
		((PecNumericTextDocument)this.getDocument()).setMaxStringLength(len);
	}

	public class PecNumericTextDocument extends PlainDocument {
		private int maxStringLength = 8;

		PecNumericTextDocument() {
			super();
		}

		public void setMaxStringLength(int len) {
			// Zero or negative lengths are ignored.
			if (len > 0) {
				maxStringLength = len;
			}
		}

		// filter inserted text to valid digits within the length limit
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			if (str == null) {
				return;
			}

			// remove invalid characters
			str = str.replaceAll(currentFormat.getInvalidPattern(), "");

			// keep only the trailing digits that fit within maxStringLength
			if ((getLength() + str.length()) > maxStringLength) {
				// The inserted string's trailing part is kept: at limit 8 with 6 characters
				// present, "12345" becomes "45". When the field is already full, nothing is
				// inserted.
				int startIndex = str.length()-Math.max(0, maxStringLength-getLength());
				int endIndex = str.length();
				str = str.substring(startIndex, endIndex);
			}
			// Upper-casing after filtering stores hexadecimal letters in one case.
			str = str.toUpperCase();

			super.insertString(offs, str, a);
		}
	}	
}
