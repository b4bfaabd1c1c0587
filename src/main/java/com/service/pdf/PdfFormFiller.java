/*
 * Opens a PDF form with the com.lowagie PDF classes, fills its fields and writes the result to a
 * file, a memory buffer or a merged document. openToFile and openToBuffer attach a PdfStamper so
 * fields can be set and later written. openInput, openPath and openFile only read the form to
 * inspect it. Forms with a form dictionary but no listed fields get their page annotations
 * registered as fields, flagged by annotsConverted. After filling, saveBuffer, mergeDocuments or
 * releaseResources close the stamper, which writes the output.
 */
package com.service.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSmartCopy;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;

import app.share.FileUtils;
import app.util.AppMessenger;
import app.cursorlist.StringIds;
import app.util.StringUtils;
import com.service.common.AppUtils;

public class PdfFormFiller
{
    /**
     * Reset and set by prepareFields when the annotations had to be added to an empty field list.
     * Callers read it to decide whether to write the file back.
     */
    boolean annotsConverted;

    public Context context;
	/**
	 * Editable stamper fields after openForm, or the reader's fields after openPath or openInput.
	 */
	private AcroFields acroFields;
	private PdfReader reader = null;
	private PdfStamper stamper = null;

	/**
	 * Output for openToFile. releaseResources closes it and deletes the temporary file of
	 * outputFile.
	 */
	private OutputStream outputStream = null;
	/**
	 * In-memory output for openToBuffer. It holds a complete PDF only once the stamper is closed.
	 */
	private ByteArrayOutputStream buffer = null;

	private FileUtils.FileTarget sourceFile;
	private FileUtils.FileTarget outputFile;
	public PdfFormFiller(Activity activity)
	{
		context = activity;
	}

	/**
	 * An empty target shows a toast and fails; otherwise the answer comes from ensureWritable.
	 */
	public static boolean validateFile(Context context, FileUtils.FileTarget file)
	{
		if (file.isEmpty())
		{
			AppMessenger.showLongToastRes(context, StringIds.fileNotSelected);
			return false;
		}
		else
		{
			return file.ensureWritable(context, true);
		}
	}
	private boolean selectSource(FileUtils.FileTarget file)
	{
		if (validateFile(context, file))
		{
			this.sourceFile = file;
			return true;
		}
		else return false;
	}

	/**
	 * The extension is always appended, even when the name already ends in .pdf.
	 */
	private static String toPdfFileName(String fileName)
	{
		return FileUtils.sanitizeFileName(fileName).concat(".pdf");
	}
	/**
	 * Returns true when the form already lists fields, or when at least one page annotation was
	 * appended to its Fields array; pages count from 1. With no AcroForm dictionary, or neither
	 * fields nor annotations, it shows the no-fields dialog and returns false.
	 */
	private boolean prepareFields(FileUtils.FileTarget targetFile)
	{
		boolean result = false;
		annotsConverted = false;
		PdfDictionary catalog = reader.getCatalog();
		PdfDictionary acroForm = catalog.getAsDict(PdfName.ACROFORM);
		if (acroForm != null)
		{
			AcroFields fields = reader.getAcroFields();
			if (!fields.getFields().isEmpty())
			{
				result = true;
			}
			else
			{
				// The form lists no fields: register the page annotations as its fields
				PdfArray acroFields = acroForm.getAsArray(PdfName.FIELDS);
				for (int i = 1; i <= reader.getNumberOfPages(); i++)
				{
					PdfDictionary pageDict = reader.getPageN(i);
					if (pageDict == null) continue;
					PdfArray pdfAnnotations = pageDict.getAsArray(PdfName.ANNOTS);
					if (pdfAnnotations != null)
					{
						for (int j = 0; j < pdfAnnotations.size(); j++)
						{
							acroFields.add(pdfAnnotations.getAsIndirectObject(j));
							result = true;
						}
					}
				}
				annotsConverted = true;
			}
		}
		if (result)
		{
			return true;
		}
		else
		{
			showError(targetFile);
			return false;
		}
	}


	/**
	 * Closing writes the finished PDF to the stamper's stream. stamper is nulled only when close
	 * succeeds, so callers test it afterwards to detect a failed write.
	 */
	private void closeStamper()
	{
		try
		{
			if (stamper != null)
			{
				stamper.close();
				stamper = null;
			}
		}
		catch (Exception ex)
		{
			AppMessenger.reportException(ex, context);
		}
	}

	/**
	 * Identity-H encoding with embedding lets characters missing from the form's own fonts still
	 * be drawn when this is the substitution font.
	 */
	private BaseFont loadFont() throws DocumentException, IOException
	{
		return BaseFont.createFont("assets/Kelvinch-Roman.otf", BaseFont.IDENTITY_H, true);
	}

	private ByteArrayOutputStream getBuffer()
	{
		return buffer;
	}

	/**
	 * Each filler must be opened with openToBuffer. Flattening is set before its stamper closes,
	 * so the buffered PDF carries no editable fields. Its pages are then imported in order and the
	 * filler is released. An exception is reported and returns false; on success the target's
	 * temporary file is deleted after the document closes.
	 */
	public static boolean mergeDocuments(Context context, FileUtils.FileTarget targetFile,
										 String destFileName, ArrayList<PdfFormFiller> forms)
	{
		Document document;
		try
		{
			document = new Document();
			OutputStream os = targetFile.createOutput(context, toPdfFileName(destFileName));
			PdfCopy copy = new PdfSmartCopy(document, os);
			document.open();
			for (PdfFormFiller filler : forms)
			{
				filler.setFlattening(true);
				filler.closeStamper();
				ByteArrayOutputStream buffer = filler.getBuffer();
				PdfReader reader = new PdfReader(buffer.toByteArray());
				for (int page = 1; page <= reader.getNumberOfPages(); page++)
					copy.addPage(copy.getImportedPage(reader, page));
				reader.close();
				filler.releaseResources();
			}
			copy.close();
		    document.close();
			targetFile.deleteTempFile(context);
			return true;
		}
		catch (Exception ex)
		{
			AppMessenger.reportException(ex, context);
			return false;
		}
	}

	/**
	 * Appearance generation is turned on so filled values are drawn, and with substitute the
	 * bundled font is added. On failure it returns false, and whatever was opened stays in the
	 * fields for releaseResources to close.
	 */
	private boolean openForm(FileUtils.FileTarget targetFile, boolean substitute, OutputStream os)
	{
		try
		{
			reader = new PdfReader(targetFile.openInput(context));
			if (prepareFields(targetFile))
			{
				stamper = new PdfStamper(reader, os);
				acroFields = stamper.getAcroFields();
				if (hasFields())
				{
					acroFields.setGenerateAppearances(true);
					if (substitute)
					{
						acroFields.addSubstitutionFont(loadFont());
					}
					return true;
				}
				else
				{
					showError(targetFile);
				}
			}
		}
		catch (FileNotFoundException ex)
		{
			AppMessenger.showShortToastRes(context, StringIds.fileNotFound);
		}
		catch (Exception ex)
		{
			AppMessenger.reportException(ex, context);
		}
		return false;

	}
	/**
	 * Needs an open stamper; when true, closing it merges field values into the page content.
	 */
	public void setFlattening(boolean flattening)
	{
		stamper.setFormFlattening(flattening);
	}
	/**
	 * Shown only when context is an Activity. It is posted to the UI thread so callers on other
	 * threads can use it.
	 */
	void showError(final FileUtils.FileTarget targetFile)
	{
		if (context instanceof Activity)
		{
			((Activity)context).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						new AlertDialog.Builder(context)
							.setTitle(targetFile.getName2(context))
							.setIcon(AppUtils.getSecondaryIcon(context))
							.setMessage(StringIds.noFormFields)
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok, null)
							.show();
					}
				});
		}
	}
	/**
	 * Writes each text field's own name into it, so the saved copy shows which name sits where.
	 * Checkbox and combo values are left as they are.
	 */
	public void normalizeFields()
	{
		try
		{
			Set<String> fields = acroFields.getFields().keySet();

			for (String key : fields)
			{
				System.out.println(key);
				switch (acroFields.getFieldType(key))
				{
					case AcroFields.FIELD_TYPE_CHECKBOX:
					case AcroFields.FIELD_TYPE_COMBO:
						acroFields.getField(key);
						break;
					case AcroFields.FIELD_TYPE_TEXT:
						acroFields.setField(key, key);
						break;
				}
			}
		}
		catch (Exception ex)
		{
			AppMessenger.reportException(ex, context);
		}
	}

	/**
	 * Does nothing unless a stamper is open. For a buffer-opened form (outputFile null), the named
	 * copy is saved to the export folder as "NotRecognized_" plus the source name. Everything is
	 * then released, and the user is asked whether to share that output.
	 */
	public void reportProblem()
	{
		if (stamper == null) return;
		normalizeFields();
		if (outputFile == null)
		{
			FileUtils.FileTarget targetFile = FileUtils.getFileForExport(context);
			saveBuffer(targetFile, "NotRecognized_".concat(sourceFile.getName2(context)));
		}
		releaseResources();
		if (context instanceof Activity)
		{
			((Activity)context).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						new AlertDialog.Builder(context)
							.setTitle(StringIds.reportProblemTitle)
							.setMessage(StringUtils.joinResourceLines(context, StringIds.reportProblemMessage, StringIds.reportProblemQuestion))
							.setCancelable(false)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface p1, int p2)
									{
										try
										{
											AppMessenger.shareFileChooserTitleRes(context, StringIds.reportProblemTitle,
																	 StringUtils.joinWithSpace(context.getString(StringIds.reportProblemTitle), " (".concat(AppMessenger.getVersionName(context)).concat(")")),
																	 context.getString(StringIds.reportProblemMessage),
																	 getOutputUri(), "feedback@mail.example");
										}
                                        catch (Exception ex)
										{
											AppMessenger.reportException(ex, context);
                                        }
									}
								})
							.setNegativeButton(android.R.string.no, null)
							.show();
					}
				});
		}
	}

	/**
	 * The stamper is closed first because closing it writes into the stream or buffer closed after
	 * it. Each resource is nulled, so a repeat call does nothing.
	 */
	public void releaseResources()
	{
		try
		{
			closeStamper();
            if (reader != null)
			{

				reader.close();
    			reader = null;
            }
			if (outputStream != null)
			{
				FileUtils.closeQuietly(outputStream);
                outputStream = null;
				outputFile.deleteTempFile(context);
			}
			if (buffer != null)
			{
				FileUtils.closeQuietly(buffer);
				buffer = null;
			}

        }
        catch (Exception ex)
		{
            AppMessenger.reportException(ex, context);
        }
    }

	public boolean hasField(Object field)
	{
		return acroFields.getFields().containsKey(field);
	}

	/**
	 * Turning a field on picks the first appearance state unless it is "Off", in which case it
	 * picks the second. Example: {"Off","Yes"} sets "Yes", {"On","Off"} sets "On", a lone {"Off"}
	 * sets "Off". An empty name or no states returns false; off writes "".
	 */
	public boolean fillField(String name, boolean on) throws DocumentException, IOException
	{
		if (StringUtils.isEmpty(name))
		{
			return false;
		}
		if (on)
		{
			String[] states = getFieldStates(name);
			if (states != null &&  states.length > 0)
			{
				String value = states[0];
				if (states.length == 1)
				{
					value = states[0];
				}
				else
				{
					if (StringUtils.equalsNullSafe(states[0], "Off"))
					{
						value = states[1];
					}
					else
					{
						value = states[0];
					}
				}
				acroFields.setField(name, value);
			}
			else
			{
				return false;
			}
		}
		else
		{
			acroFields.setField(name, "");
		}
        return true;
	}

	public String[] getFieldStates(String name)
	{
		return acroFields.getAppearanceStates(name);
	}

	public Uri getOutputUri()
	{
		return outputFile.getOutputUri();

	}

	public boolean hasFields()
	{
		return !acroFields.getFields().isEmpty();
	}

	/**
	 * The flag is passed to openForm as its substitute argument, so true adds the bundled font.
	 */
	public boolean openToBuffer(FileUtils.FileTarget targetFile, boolean flatten)
	{
		if (selectSource(targetFile))
		{
			this.buffer = new ByteArrayOutputStream();
			return openForm(targetFile, flatten, buffer);
		}
		return false;
	}

	/**
	 * outputFile is recorded before the stream is created so releaseResources can delete the
	 * temporary file. A null stream returns false.
	 */
	public boolean openToFile(FileUtils.FileTarget targetFile, boolean substitute, FileUtils.FileTarget exportFile, String destFileName)
	{
		try
		{
			if (selectSource(targetFile))
			{
				outputFile = exportFile;
				outputStream = exportFile.createOutput(context, toPdfFileName(destFileName));
				if (outputStream != null)
				{
					return openForm(targetFile, substitute, outputStream);
				}
			}
		}
		catch (Exception ex)
		{
			AppMessenger.reportException(ex, context);
		}
		return false;
	}

	public boolean openFile(File file)
	{
		return openPath(file.getAbsolutePath());
	}

	/**
	 * No stamper is made, so the fields can be read but not written out.
	 */
	public boolean openPath(String targetPath)
	{
		try
		{
			reader = new PdfReader(targetPath);
			if (prepareFields(new FileUtils.FileTarget(targetPath)))
			{
				acroFields = reader.getAcroFields();
				return true;
			}
		}
		catch (Exception ex)
		{
			AppMessenger.reportException(ex, context);
		}
		return false;
	}

	/**
	 * Content URIs are read through a read-only file descriptor; plain files go through openPath.
	 * The stream and descriptor are closed on every path.
	 */
	public boolean openInput(FileUtils.FileTarget targetFile)
	{
		if (targetFile.hasUri())
		{
			ParcelFileDescriptor pfdFile = null;
			FileInputStream inputStream1 = null;
			try
			{
				pfdFile = context.getContentResolver().openFileDescriptor(targetFile.getPickUri(), "r");
				if (pfdFile == null)
				{
					return false;
				}
				inputStream1 = new FileInputStream(pfdFile.getFileDescriptor());
				reader = new PdfReader(inputStream1);
				if (prepareFields(targetFile))
				{
					acroFields = reader.getAcroFields();
    				return true;
				}
			}
			catch (Exception ex)
			{
				AppMessenger.reportException(ex, context);
			}
			finally
			{
				FileUtils.closeQuietly(inputStream1);
				FileUtils.closeDescriptor(pfdFile);
			}
			return false;
		}
		else
		{
			return openFile(targetFile.getFile());
		}
	}

    /**
     * Closing the stamper finalizes buffer, and a remaining stamper means that close failed. The
     * buffer is dropped on every path, so this works once per openToBuffer. The output stream
     * stays open until releaseResources.
     */
    public boolean saveBuffer(FileUtils.FileTarget targetFile, String destFileName)
	{
		try
		{
			closeStamper();
			if (stamper != null) return false;
			outputFile = targetFile;
			outputStream = targetFile.createOutput(context, toPdfFileName(destFileName));
			buffer.writeTo(outputStream);
			return true;
		}
		catch (FileNotFoundException ex)
		{
			AppMessenger.reportException(ex, context);
		}
		catch (IOException ex)
		{
			AppMessenger.reportException(ex, context);
		}
		finally
		{
			FileUtils.closeQuietly(buffer);
			buffer = null;
		}
		return false;
	}

	/**
	 * Only for picked files: writes the reader through a fresh stamper into memory, then copies
	 * those bytes over the file. This keeps the annotations prepareFields added to the field list.
	 * Errors and exceptions are reported and return false.
	 */
	public boolean saveToFile(FileUtils.FileTarget targetFile)
	{
		FileOutputStream fos = null;
		ByteArrayOutputStream baos = null;
		if (targetFile.hasPickedFile())
		{
			try
			{
				baos = new ByteArrayOutputStream();
				stamper = new PdfStamper(reader, baos);
				closeStamper();
				if (stamper != null) return false;
				fos = new FileOutputStream(targetFile.getFile());
				baos.writeTo(fos);
				return true;
			}
			catch (Error ex)
			{
				AppMessenger.reportError(ex, context);
			}
			catch (Exception ex)
			{
				AppMessenger.reportException(ex, context);
			}
			finally
			{
				FileUtils.closeQuietly(fos);
				FileUtils.closeQuietly(baos);
			}
		}
		return false;
	}
	/**
	 * A given size sets the text size before the value is written in decimal, for example 0
	 * becomes "0".
	 */
	public void setFieldInt(String field, int value, Float size) throws DocumentException, IOException
	{
		if (!StringUtils.isEmpty(field))
		{
			if (size != null)
			{
				acroFields.setFieldProperty(field, "textsize", size, null);
			}
			acroFields.setField(field, String.valueOf(value));
		}
	}
	public void setField(String field, String value) throws DocumentException, IOException
	{
		setFieldSized(field, value, null);
    }
	/**
	 * An empty value or field name does nothing, so an empty value leaves the field's earlier
	 * content.
	 */
	public void setFieldSized(String field, String value, Float size) throws DocumentException, IOException
	{
		if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(field))
		{
			if (size != null)
			{
				acroFields.setFieldProperty(field, "textsize", size, null);
			}
			acroFields.setField(field, value);
		}
	}

}
