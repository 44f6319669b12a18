package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.common.ordering.sections.SectionedAdapter.ObjectMatcher;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.panel.search.RegexQueryCompiler;

import java.util.regex.Pattern;

class Panel$34
  implements SectionedAdapter.ObjectMatcher<SEFile>
{
  private Pattern pattern;
  final Panel panel;
  private RegexQueryCompiler compiler;

  Panel$34(Panel paramPanel)
  {
    this.panel = paramPanel;
    this.compiler = new RegexQueryCompiler();
  }

  @Override
  public boolean matches(SEFile paramSEFile)
  {
    // Matches the whole display name against the compiled query. setQuery must run first to set
    // the pattern.
    return this.pattern.matcher(paramSEFile.getDisplayName()).matches();
  }

  @Override
  public void setQuery(CharSequence paramCharSequence)
  {
    // The query is compiled once per change, not once per item.
    this.pattern = this.compiler.compilePattern(paramCharSequence.toString());
  }
}
