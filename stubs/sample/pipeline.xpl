<p:declare-step xmlns:p="http://www.w3.org/ns/xproc" version="3.1">
  <p:input port="source" sequence="true"/>
  <p:output port="result" sequence="true" pipe="result@each"/>
  <p:output port="count" pipe="result@count"/>
  <p:option name="greeting" select="'Hello'"/>

  <p:for-each name="each">
    <p:output port="result"/>
    <p:add-attribute attribute-name="greeting" attribute-value="{$greeting}"/>
  </p:for-each>
  <p:count name="count" message="Counting the greeted documents"/>
</p:declare-step>
