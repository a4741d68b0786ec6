<?xml version="1.0" encoding="UTF-8"?>
<!-- Workflow Report: one table row per element of the template, indented by depth, with its attributes. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
 <xsl:output method="html" encoding="UTF-8" indent="yes"/>
 <xsl:template match="/">
  <html>
   <head><title>Workflow Report</title></head>
   <body>
    <h1>Workflow Report</h1>
    <table border="1" cellpadding="3" cellspacing="0">
     <tr><th>Element</th><th>Attributes</th></tr>
     <xsl:apply-templates select="*"/>
    </table>
   </body>
  </html>
 </xsl:template>
 <xsl:template match="*">
  <tr>
   <td style="padding-left:{count(ancestor::*) * 16 + 3}px"><xsl:value-of select="name()"/></td>
   <td><xsl:for-each select="@*"><xsl:value-of select="name()"/>=<xsl:value-of select="."/><xsl:if test="position() != last()">, </xsl:if></xsl:for-each></td>
  </tr>
  <xsl:apply-templates select="*"/>
 </xsl:template>
</xsl:stylesheet>
