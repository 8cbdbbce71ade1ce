/*
 * Represents a stored document template as a bean whose setters each fire a property change, and
 * persists it through named SQL map statements reached by getSqlMapClient. Static select and
 * insert build parameter maps and return Template objects, while update, updateFile and delete act
 * on the row identified by getId. File bytes are loaded lazily: getContent queries the database
 * only while the content field is null, and save and saveFileToTmp write those bytes to disk.
 * Every SQLException becomes a ModelException, through ModelException.create or else by matching
 * text in the driver message to a message key.
 */
package eu.valvalin.r2.core.model;

import com.twmacinta.util.MD5;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.model.exception.ModelException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Template extends Model
{
	public static final String TYPE_ID = "typeId";
	public static final String TYPE = "type";
	public static final String TITLE = "title";
	public static final String KEYWORDS = "keywords";
	public static final String OWNER_ID = "ownerId";
	public static final String CONTENT = "content";
	public static final String MIME = "mime";
	public static final String EXT = "ext";
	public static final String NAME = "name";
	public static final String CHECKSUM = "checksum";
	public static final String SIZE = "size";
	public static final String PERSONAL = "personal";
	public static final String OWNER_NAME = "ownerName";
	
	
	/**
	 * Read back by getTypeId only while type is null; once a TemplateType is set, its id wins over
	 * this field.
	 */
	private int typeId = 0;
	private TemplateType type = null;
	private String title = null;
	private String keywords = null;
	private int ownerId = 0;
	/**
	 * Null means the bytes have not been loaded yet, so getContent will query for them.
	 */
	private byte[] content = null;
	private String mime = null;
	private String ext = null;
	private String name = null;
	private String checksum = null;
	private int size = 0;
	private boolean personal = false;
	private String ownerName = null;
	
	
	public Template()
	{
		super();
	}
	
	
	public int getTypeId()
	{
		// A value set with setTypeId is hidden whenever type is non-null, so changing one without
		// the other can make them disagree.
		if (type != null)
			return type.getId();
		else
			return typeId;
	}
	
	
	public void setTypeId(final int typeId)
	{
		int old = this.typeId;
		
		this.typeId = typeId;
		
		firePropertyChange(TYPE_ID, old, this.typeId);
	}
	
	
	public TemplateType getType()
	{
		return type;
	}
	
	
	public void setType(final TemplateType type)
	{
		TemplateType old = this.type;
		
		this.type = type;
		
		firePropertyChange(TYPE, old, this.type);
	}
	
	
	public String getTitle()
	{
		return title;
	}
	
	
	public void setTitle(final String title)
	{
		String old = this.title;
		
		this.title = title;
		
		firePropertyChange(TITLE, old, this.title);
	}
	
	
	public String getKeywords()
	{
		return keywords;
	}
	
	
	public void setKeywords(final String keywords)
	{
		String old = this.keywords;
		
		this.keywords = keywords;
		
		firePropertyChange(KEYWORDS, old, this.keywords);
	}
	
	
	public int getOwnerId()
	{
		return ownerId;
	}
	
	
	public void setOwnerId(final int ownerId)
	{
		int old = this.ownerId;
		
		this.ownerId = ownerId;
		
		firePropertyChange(OWNER_ID, old, this.ownerId);
	}
	
	
	public byte[] getContent() throws ModelException
	{
		// The result is cached in the field. If the query finds no row, content stays null and the
		// next call queries again.
		if (content == null)
		{
			try
			{
				// The statement returns a row map, and only its "content" entry is read.
				Map result = (Map)getSqlMapClient().queryForObject("Template.selectContentById", getId());
				if (result != null)
					content = (byte[])result.get("content");
			}
			catch (SQLException ex)
			{
				ModelException me = ModelException.create(ex);
				// When create gives no specific exception, the generic UNKNOWN_MSG key is used
				// with the SQL error kept as cause.
				if (me == null)
					me = new ModelException("UNKNOWN_MSG", ex);
				
				throw me;
			}
		}
		
		return content;
	}
	
	
	public void setContent(final byte[] content)
	{
		byte[] old = this.content;
		
		this.content = content;
		
		firePropertyChange(CONTENT, old, this.content);
	}
	
	
	public String getMime()
	{
		return mime;
	}
	
	
	public void setMime(final String mime)
	{
		String old = this.mime;
		
		this.mime = mime;
		
		firePropertyChange(MIME, old, this.mime);
	}
	
	
	public String getExt()
	{
		return ext;
	}
	
	
	public void setExt(final String ext)
	{
		String old = this.ext;
		
		this.ext = ext;
		
		firePropertyChange(EXT, old, this.ext);
	}
	
	
	public String getName()
	{
		return name;
	}
	
	
	public void setName(final String name)
	{
		String old = this.name;
		
		this.name = name;
		
		firePropertyChange(NAME, old, this.name);
	}
	
	
	public String getChecksum()
	{
		return checksum;
	}
	
	
	public void setChecksum(final String checksum)
	{
		String old = this.checksum;
		
		this.checksum = checksum;
		
		firePropertyChange(CHECKSUM, old, this.checksum);
	}
	
	
	public int getSize()
	{
		return size;
	}
	
	
	public void setSize(final int size)
	{
		int old = this.size;
		
		this.size = size;
		
		firePropertyChange(SIZE, old, this.size);
	}
	
	
	public boolean isPersonal()
	{
		return personal;
	}
	
	
	public void setPersonal(final boolean personal)
	{
		boolean old = this.personal;
		
		this.personal = personal;
		
		firePropertyChange(PERSONAL, old, this.personal);
	}

	
	public String getOwnerName()
	{
		return ownerName;
	}


	public void setOwnerName(final String ownerName)
	{
		String old = this.ownerName;
		
		this.ownerName = ownerName;
		
		firePropertyChange(OWNER_NAME, old, this.ownerName);
	}


	public static List<Template> select(final String what, final String by, final TemplateType type, final Employee employee) throws ModelException
	{
		try
		{
			List<Template> result = null;
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("what", what);
			params.put("by", by);
			// A null type is sent as type id 0.
			params.put("typeId", type == null ? 0 : type.getId());
			// Root employees pass null instead of their id, so the filter gets no employee id for
			// them.
			params.put("employeeId", employee.isRoot() ? null : employee.getId());
			
			// A null by is handled like KEYWORDS, so the search text is always split in that case.
			if (by == null || by.equals(KEYWORDS))
			{
				// Splits on runs of whitespace, e.g. "tax  form" gives ["tax", "form"], but " tax"
				// gives ["", "tax"] because of the leading space.
				String[] keywords = what.split("\\s+");
				params.put(KEYWORDS, Arrays.asList(keywords));
			}
			
			result = getSqlMapClient().queryForList("Template.selectByFilter", params);
			return result;
		}
		catch (SQLException ex)
		{
			ModelException me = ModelException.create(ex);
			if (me == null)
				me = new ModelException("UNKNOWN_MSG", ex);
			
			throw me;
		}
	}


	public static void validate(final TemplateType type, final String title) throws ModelException
	{
		// Whitespace-only titles count as missing, e.g. "   " trims to "" and is rejected.
		if (type == null || title == null || title.trim().isEmpty())
			throw new ModelException("REQUIRED_FIELDS_MSG");
	}
	
	
	/**
	 * Validates parameters and insert a new template into the database. Returns a template with values from database.
	 * 
	 * @param type
	 * @param title
	 * @param keywords
	 * @param owner
	 * @param content
	 * @param mime
	 * @param ext
	 * @param name
	 * @param checksum
	 * @param size
	 * @param personal
	 * @return
	 * @throws ModelException
	 */
	public static Template insert(final TemplateType type, final String title, final String keywords, final Employee owner, final byte[] content, final String mime, final String ext, final String name, final String checksum, final int size, final boolean personal)
	throws ModelException
	{
		// Validation runs before the database call, and the content must hold at least one byte.
		// The returned object is built from the arguments plus the id and timestamps the insert
		// statement returns.
		Template.validate(type, title);
		
		if (content == null || content.length == 0)
			throw new ModelException("TEMPLATE_FILE_IS_EMPTY_MSG");
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("typeId", type == null ? 0 : type.getId());
		params.put("title", title);
		params.put("keywords", keywords);
		params.put("ownerId", owner == null ? 0 : owner.getId());
		params.put("content", content);
		params.put("mime", mime);
		params.put("ext", ext);
		params.put("name", name);
		params.put("checksum", checksum);
		params.put("size", size);
		params.put("personal", personal);
		
		try
		{
			Map result = (Map)getSqlMapClient().queryForObject("Template.insert", params);
			
			Template t = new Template();
			t.setId((Integer)result.get("id"));
			t.setCreatedAt((Date)result.get("createdAt"));
			t.setModifiedAt((Date)result.get("modifiedAt"));
			t.setType(type);
			t.setTitle(title);
			t.setKeywords(keywords);
			// Owner id and name fall back to 0 and null for a null owner. The name is first and
			// last name joined by one space.
			t.setOwnerId(owner == null ? 0 : owner.getId());
			t.setOwnerName(owner == null ? null : owner.getFirstName() + ' ' + owner.getLastName());
			t.setContent(content);
			t.setMime(mime);
			t.setExt(ext);
			t.setName(name);
			t.setChecksum(checksum);
			t.setSize(size);
			t.setPersonal(personal);
			return t;
		}
		catch (SQLException ex)
		{
			ModelException me = ModelException.create(ex);
			if (me == null)
			{
				// Each failure is classified by its message text: a not-null violation maps to the
				// required-fields key, and the constraint name template_title_un maps to the
				// duplicate-title key.
				if (ex.getMessage().contains("violates not-null constraint"))
					me = new ModelException("REQUIRED_FIELDS_MSG", ex);
				else if (ex.getMessage().contains("template_title_un"))
					me = new ModelException("TEMPLATE_TITLE_IS_NOT_UNIQUE_MSG", ex);
				else
					me = new ModelException("UNKNOWN_MSG", ex);
			}
			
			throw me;
		}
	}
	
	
	/**
	 * Validates parameters and update this template in the database.
	 * 
	 * @param type
	 * @param name
	 * @throws ModelException
	 */
	public void update(final TemplateType type, final String title, final String keywords, final Employee owner, final byte[] content, final String mime, final String ext, final String name, final String checksum, final int size, final boolean personal, final boolean overwrite) 
	throws ModelException
	{
		// The local fields are assigned only after the update statement succeeds, so a failure
		// leaves this object as it was.
		validate(type, title);
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("typeId", type == null ? 0 : type.getId());
		params.put("title", title);
		params.put("keywords", keywords);
		params.put("ownerId", owner == null ? 0 : owner.getId());
		params.put("overwrite", overwrite);
		// With overwrite false, the file fields (content, mime, ext, name, checksum, size) are
		// neither sent nor changed locally, and the matching arguments are ignored.
		if (overwrite)
		{
			params.put("content", content);
			params.put("mime", mime);
			params.put("ext", ext);
			params.put("name", name);
			params.put("checksum", checksum);
			params.put("size", size);
		}
		params.put("personal", personal);
		params.put("id", getId());
		
		try
		{
			// The statement returns the new modification time, which replaces modifiedAt below.
			Date updatedAt = (Date)getSqlMapClient().queryForObject("Template.update", params);
			
			setModifiedAt(updatedAt);
			setType(type);
			setTitle(title);
			setKeywords(keywords);
			setOwnerId(owner == null ? 0 : owner.getId());
			if (overwrite)
			{
				setContent(content);
				setMime(mime);
				setExt(ext);
				setName(name);
				setChecksum(checksum);
				setSize(size);
			}
			setPersonal(personal);
		}
		catch (SQLException ex)
		{
			ModelException me = ModelException.create(ex);
			if (me == null)
			{
				if (ex.getMessage().contains("violates not-null constraint"))
					me = new ModelException("REQUIRED_FIELDS_MSG", ex);
				else if (ex.getMessage().contains("template_title_un"))
					me = new ModelException("TEMPLATE_TITLE_IS_NOT_UNIQUE_MSG", ex);
				else
					me = new ModelException("UNKNOWN_MSG", ex);
			}
			
			throw me;
		}
	}


	/**
	 * Updates template file (its content, size and checksum) in the database
	 * 
	 * @param file	file to update with
	 * @throws ModelException
	 */
	public void updateFile(final File file) throws ModelException
	{
		// Reads the whole file into memory, hashes it, sends size, bytes and checksum for this id,
		// and then mirrors those values into the fields.
		HashMap<String, Object> params = new HashMap<String, Object>();
		long size = file.length();
		byte[] buffer = new byte[(int)size];
		try
		{
			FileInputStream fis = new FileInputStream(file);
			try
			{
				// Reads at most buffer.length bytes, with the buffer sized from file.length()
				// taken before opening.
				fis.readNBytes(buffer, 0, buffer.length);
			}
			finally
			{
				fis.close();
			}
		}
		catch (IOException ex)
		{
			// The IOException is not attached as a cause here.
			throw new ModelException("FILE_READ_MSG");
		}
		MD5 md5 = new MD5();
		md5.Update(buffer);
		// The checksum is the MD5 digest of the buffer as a hex string.
		String checksum = md5.asHex();
		
		params.put("size", size);
		params.put("content", buffer);
		params.put("checksum", checksum);
		params.put("id", getId());
		
		try
		{
			Date updatedAt = (Date)getSqlMapClient().queryForObject("Template.updateFile", params);
			
			setModifiedAt(updatedAt);
			// The database receives the long size, while the field stores it narrowed to int.
			setSize((int)size);
			setContent(buffer);
			setChecksum(checksum);
		}
		catch (SQLException ex)
		{
			ModelException me = ModelException.create(ex);
			if (me == null)
				me = new ModelException("UNKNOWN_MSG", ex);
			
			throw me;
		}
	}
	

	/**
	 * @see Model#delete()
	 * @throws ModelException
	 */
	@Override
	public void delete() throws ModelException
	{
		try
		{
			getSqlMapClient().delete("Template.delete", getId());
		}
		catch (SQLException ex)
		{
			ModelException me = ModelException.create(ex);
			if (me == null)
				me = new ModelException("UNKNOWN_MSG", ex);
			
			throw me;
		}
	}


	/**
	 * Saves this template onto the hard disk
	 * @param file	file to save to, when null creates a temporary file
	 * @return file handle that template is saved into
	 * @throws ModelException
	 */
	public File save(File file) throws ModelException
	{
		// A caller-supplied file is overwritten in place. Only a temp file created here is made
		// read-only and deleted on exit.
		String tmpdir = Main.getInstance().getSetting("app.tmp", System.getProperty("java.io.tmpdir"));
		boolean tmp = false;

		try
		{
			if (file == null)
			{
				// Goes in the app.tmp setting's directory, or java.io.tmpdir when that setting is
				// absent. The prefix "~r2" meets the three-character minimum of
				// File.createTempFile.
				file = File.createTempFile("~r2", "." + getExt(), new File(tmpdir));
				tmp = true;
			}

			FileOutputStream fos = new FileOutputStream(file);
			try
			{
				// getContent may run a database query here if the bytes have not been loaded yet.
				fos.write(getContent());
			}
			finally
			{
				fos.close();
			}
			
			if (tmp)
			{
				file.setReadOnly();
				file.deleteOnExit();
			}
			
			return file;
		}
		catch (IOException ex)
		{
			throw new ModelException("FILE_WRITE_MSG", ex);
		}
	}
	
	
	public File saveFileToTmp() throws ModelException
	{
		// Strips accents by decomposing to NFD and removing combining marks, then removes
		// whitespace and drops the text from the last dot onward, e.g. "Návrh smlouvy.docx" gives
		// "Navrhsmlouvy".
		String prefix = Normalizer.normalize(getName(), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+",""); 
		prefix = prefix.replaceAll("\\s", "");
		int i = prefix.lastIndexOf(".");
		
		if (i>-1)
			prefix = prefix.substring(0, i);
		
		String suffix = "." + getExt();
		
		try
		{
			// This uses the JVM temp directory, not app.tmp. Any prefix is taken, so a short name
			// like "ab.docx" works too.
			File file = Files.createTempFile(prefix, suffix).toFile();
			file.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(file);
			try
			{
				fos.write(getContent());
			}
			finally
			{
				fos.close();
			}
			
			return file;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new ModelException("FILE_WRITE_MSG");
		}
	}
	
	
	@Override
	public String toString()
	{
		return getTitle();
	}


	@Override
	public boolean equals(final Object obj)
	{
		if (!(obj instanceof Template))
			return false;
		
		Template other = (Template)obj;
		
		// Two templates with the same positive id are equal even if their other fields differ.
		// Unsaved templates with id 0 or less fall back to Model.equals.
		if (getId() > 0 && getId() == other.getId())
			return true;
		else
			return super.equals(obj);
	}
}
