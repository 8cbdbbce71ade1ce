/*
 * Holds a named template category as a property-change bean and persists it through the Template
 * SQL map statements for types. It also keeps an optional in-memory list of its templates:
 * addTemplate inserts a Template row through Template.insert before appending it, and
 * removeTemplate deletes the row before dropping it from the list, each firing an indexed property
 * change. Database failures are converted to ModelException keys, with unique-name, not-null and
 * foreign-key errors told apart by the driver message text.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateType extends Model
{
	public static final String NAME = "name";
	public static final String COMMENT = "comment";
	public static final String TEMPLATES = "templates";
	
	
	private String name = null;
	private String comment = null;
	/**
	 * Stays null until setTemplates or the first addTemplate call, and this class never loads it
	 * from the database.
	 */
	private List<Template> templates = null;
	
	
	public TemplateType()
	{
		super();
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


	public String getComment()
	{
		return comment;
	}


	public void setComment(final String comment)
	{
		String old = this.comment;
		
		this.comment = comment;
		
		firePropertyChange(COMMENT, old, this.comment);
	}

	
	/**
	 * List of all templates of this type.
	 * @return
	 */
	public List<Template> getTemplates()
	{
		return templates;
	}


	public void setTemplates(final List<Template> templates)
	{
		List<Template> old = this.templates;
		
		this.templates = templates;
		
		firePropertyChange(TEMPLATES, old, this.templates);
	}
	
	
	public static int count() throws ModelException
	{
		int result = 0;
		
		try
		{
			// The count statement's result is unboxed from Integer.
			result = (Integer)getSqlMapClient().queryForObject("Template.countTypes");
		}
		catch (SQLException ex)
		{
			ModelException me = ModelException.create(ex);
			if (me == null)
				me = new ModelException("UNKNOWN_MSG", ex);
			
			throw me;
		}
		
		return result;
	}
	
	
	@SuppressWarnings("unchecked")
	public static List<TemplateType> selectAll() throws ModelException
	{
		try
		{
			List<TemplateType> templates = (List<TemplateType>)getSqlMapClient().queryForList("Template.selectType");
			return templates;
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
	 * Unlike Template.insert, no local validation runs, so missing values are caught only by the
	 * database's not-null check.
	 */
	public static TemplateType insert(final String name, final String comment) throws ModelException
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("name", name);
		params.put("comment", comment);
		
		try
		{
			Map result = (Map)getSqlMapClient().queryForObject("Template.insertType", params);
			
			TemplateType type = new TemplateType();
			type.setId((Integer)result.get("id"));
			type.setCreatedAt((Date)result.get("createdAt"));
			type.setModifiedAt((Date)result.get("modifiedAt"));
			type.setName(name);
			type.setComment(comment);
			return type;
		}
		catch (SQLException ex)
		{
			ModelException me = ModelException.create(ex);
			if (me == null)
			{
				if (ex.getMessage().contains("violates not-null constraint"))
					me = new ModelException("REQUIRED_FIELDS_MSG", ex);
				else if (ex.getMessage().contains("templatetype_name_un"))
					me = new ModelException("TEMPLATE_TYPE_NAME_IS_NOT_UNIQUE_MSG", ex);
				else
					me = new ModelException("UNKNOWN_MSG", ex);
			}
			
			throw me;
		}
	}
	

	public void update(final String name, final String comment) throws ModelException
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("name", name);
		params.put("comment", comment);
		params.put("id", getId());
		
		try
		{
			// Fields change only after the statement succeeds, and modifiedAt takes the time the
			// statement returns.
			Date updatedAt = (Date)getSqlMapClient().queryForObject("Template.updateType", params);
			
			setName(name);
			setComment(comment);
			setModifiedAt(updatedAt);
		}
		catch (SQLException ex)
		{
			ModelException me = ModelException.create(ex);
			if (me == null)
			{
				if (ex.getMessage().contains("violates not-null constraint"))
					me = new ModelException("REQUIRED_FIELDS_MSG", ex);
				else if (ex.getMessage().contains("templatetype_name_un"))
					me = new ModelException("TEMPLATE_TYPE_NAME_IS_NOT_UNIQUE_MSG", ex);
				else
					me = new ModelException("UNKNOWN_MSG", ex);
			}
			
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
			// A type still referenced by templates fails on the template_type_fk constraint, which
			// is reported as TEMPLATE_TYPE_FK_MSG.
			getSqlMapClient().delete("Template.deleteType", getId());
		}
		catch (SQLException ex)
		{
			ModelException me = ModelException.create(ex);
			if (me == null)
			{
				if (ex.getMessage().contains("template_type_fk"))
					me = new ModelException("TEMPLATE_TYPE_FK_MSG", ex);
				else
					me = new ModelException("UNKNOWN_MSG", ex);
			}
			
			throw me;
		}
	}

	
	/**
	 * Method to add new template of this type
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
	 * @return template added
	 * @throws ModelException
	 */
	public Template addTemplate(final String title, final String keywords, final Employee owner, final byte[] content, final String mime, final String ext, final String name, final String checksum, final int size, final boolean personal) throws ModelException
	{
		// The database insert happens first, so a failure leaves the list untouched.
		Template t = Template.insert(this, title, keywords, owner, content, mime, ext, name, checksum, size, personal);

		if (templates == null)
		{
			List<Template> templateList = new ArrayList<Template>();
			templateList.add(t);
			// Going through setTemplates fires one whole-list change rather than an indexed one.
			setTemplates(templateList);
		}
		else
		{
			templates.add(t);
			// indexOf relies on Template.equals, which matches on the positive id the insert just
			// assigned.
			int index = templates.indexOf(t);
			fireIndexedPropertyChange(TEMPLATES, index, null, t);
		}
		
		return t;
	}
	
	
	/**
	 * Method to remove existing template of this type
	 * @param template
	 * @return 
	 * @throws ModelException
	 */
	public Template removeTemplate(final Template template) throws ModelException
	{
		// The row is deleted before the list is touched. If delete throws, the in-memory list
		// keeps the template.
		template.delete();
		int index = templates.indexOf(template);
		templates.remove(index);
		fireIndexedPropertyChange(TEMPLATES, index, template, null);
			
		return template;
	}
	
	
	@Override
	public String toString()
	{
		return getName();
	}
	

	@Override
	public boolean equals(final Object obj)
	{
		if (!(obj instanceof TemplateType))
			return false;
		
		TemplateType other = (TemplateType)obj;
		
		// Types with the same positive id are equal, while unsaved ones defer to Model.equals.
		if (getId() > 0 && getId() == other.getId())
			return true;
		else
			return super.equals(obj);
	}
}
