/*
 * Sends one fixed SOAP request for payer-authentication validation to a transaction-processing
 * endpoint over HTTP and reads the reply, decompressing it when it arrives gzip- or
 * deflate-encoded. The whole reply is gathered into one string, and only the markup between the
 * soap:Body tags is kept. That fragment is unmarshalled with JAXB into a ReplyMessage. An
 * IOException is printed and swallowed, while a JAXBException leaves main. "Fim" is printed on
 * every exit.
 */
package br.com.lanbemex.cybersoucer.util;

import br.com.lanbemex.cybersource.ReplyMessage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class RequisicaoSOAP 
{
    public static void main(String[] args) throws JAXBException
    {
    	try 
    	{
    		String msgRetorno = "";  
    		
                URL url = new URL(System.getProperty("transactionProcessor.url", "https://ics2wstesta.ic3.com/commerce/1.x/transactionProcessor"));  
      
                URLConnection conn = url.openConnection();  
                // This must be set before getOutputStream is called; for an HTTP connection it
                // makes the request a POST whose body is the envelope.
                conn.setDoOutput(true);  
                conn.setRequestProperty("SOAPAction", "https://ics2wstesta.ic3.com/commerce/1.x/transactionProcessor");
                conn.setRequestProperty("Type", "Request-Response");
                conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
                // Because gzip and deflate are advertised here, the reply may arrive compressed,
                // which is why the Content-Encoding check after getInputStream is needed.
                conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
                conn.setRequestProperty("User-Agent", "Jakarta Commons-HttpClient/3.1");
      
                // The header carries a WS-Security UsernameToken with a plain-text password type;
                // the body asks for payerAuthValidateService with run='true' on the signedPARes
                // value, under merchant reference code 1. The placeholder username, password and
                // merchantID are sent exactly as written.
                String xml = "" +  
              "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:urn='urn:schemas-cybersource-com:transaction-data-1.137'>" +
              " <soapenv:Header>" +
              " <wsse:Security soapenv:mustUnderstand='1' xmlns:wsse='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'>" +
              " <wsse:UsernameToken>" +
              " <wsse:Username>YOUR_MERCHANT_ID</wsse:Username>" +
              " <wsse:Password Type='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wssusername-token-profile-1.0#PasswordText'>YOUR_TRANSACTION_KEY</wsse:Password>" +
              "</wsse:UsernameToken>" +
              " </wsse:Security>" +
              "</soapenv:Header>" +
              "<soapenv:Body>" +
              " <urn:requestMessage>" +
              " <urn:merchantID>YOUR_MERCHANT_ID</urn:merchantID>" +
              " <urn:merchantReferenceCode>1</urn:merchantReferenceCode>" +
              "<urn:payerAuthValidateService run='true'><urn:signedPARes>" + 
              "'eNqdmFmTqkoSgN+N8D+cuPPovZfFDW/YHVHsoKDsyhub7CCLgPz6KfX06Z4zJ2buTL90kWZlZVVmfpWw1aM6CGgt8G518L6VgqZxwuBb7L/9tlLAHveGNrqSrFDtGmKVor+9b49ADZqnwnO07gOh0r0ooIKb3RPOcTYWWVZQC7F5g9pdUDdxWbxjf6J/4lvk4xEuVHuRU7TvW8erSEF+X6w2OLbaIt8ft3lQC/S7H1ycW9ZukdfjFvmcd7w9Rg10eoj9dzljSZ0Wk4BXS48ROe3E7r0xxJ0RvG2Rh8bWd9rgHUfRNbrCl9+wxV8o9hdKbJGnfHt9mAN5eYO2sQWKbpGvki08njoovPv7hoBO/njaBsO1LAKoATf3Y7xFPp27OsU7+vUPwzbQNpRu9dP7to3zr05tHk5h6y3ylG+b1mlvzft5i3wfbT2n694BACSw2CxXwGOYqJZlMwwbsuMMbvapsg28+B1dQqfg/+cskIVlHbdR/nD1XwVb5OEK8ozn+1aLwwIuVgffhjwrYBSjtr3+hSB93//Zz/8s6xCBDqMIukGggt/E4T9+e80KfKG4lP/TNMopyiL2nCwenRZmhhS0Uel/++Hbr8zo6sMShqgM9Qc09YeHLYo/HhJ0ji2hTeTXRr/s7O+s8rOzdeP80UQO9ljgJ0PvWzW4BI+MCL4ZqvD22z/+TmnQcRg07f/jyocbXy182DOd7Ba8U5xeSLRetXtk5AiB8/btZdaOrUqhbx/zXppb5Ifv3zf2iuKX03opOpxSHixetdduhF8QPx7TiJcPXerKZaJIy71DkM51TxJa4+17TgwUe+9rXhnPuEOc2mPSRQTHLu7TyegwGwNBspvD4r4TFec9GhI1chE1wq3Dq12XewQ3MrMnpGo2EneuYjqEHmd2EHk+PiDoaSGMszKfTgbb9t1y7uQVlprLJpRSylwt05xJQ6pRjIpxRN4dsELGmQ3eYhhW+bnUhUvlJpQ9Ps/uWaNbrL+YTuqBG4/ZuvCWCZki93RjgeKYIFG8lxO9wAqmw5jwVJubei83aXFXr9cBtYrS52L5pJC2skTZFr/400nrLUZAYMKuKsZoXc2vwtLpjbU5Py6z8VSsuu64qqnB3FNEYCsA2c9TdABvb1+y6ntkdsH9FYnTEt3QTuu8RtrNTQKvlR1ICEp+o5zajwsn+0YHefntGcD6928H4/MHQGlQ8PlMlTnEqRf8/m3/JkFelVBf098OUVz+/o16M7Qt8vM6z4WpoG7jC6wryEtJEGhrpCjQaCHoBRKEAgU0oaeVs7grbSHqPBkoDEsqoLcTZi+BlAOYwZCRRJmmNNA62JOhbE4ncKpEMpvSsYiBT4D3kJKglFhDjrxcvbo52yj4pnUt837GjRCO7x7NaBIJnhapvhelNEunE9taoo5lXyVV6ZnwTJuKQtOgNeyTjAq8jJ1jklZ0ELA9Okg0c5cSb5ATsJRp0YGy+0umDNPJh1TiiYEagfjy6ayDzNQlBe2p/mldYHr16HBZJynEY+cPGc/0tvzwxJ0L0BKXgPP3HenMlx0JjNy5FpZ5uZxJqtEzL4t7ph/o80lMHWsZuRRJKpg08Dpw4Tk9rUg6y3y1omauRYQGnhVubt5hVEghATIZplWUxtymR8lHFAA4UEAhwOP36YQKd/CJARUz97FYzKsoI31cwETyyBorb+GdE7C/NZa6YRhZnQ25u8nC0zlt5YTnwqCck87Qahz0abVY8Nh6Ezlhd86lOAlIwetbZKUhAb2/qRtpI9Ezet57nncwIGd8EKXCtWOUlaVfUUJZGmghFOt6OokaYa1UB9MXUP8kgjFzF1HL3AG9M+4SK/hcdl9nPduYSHJQUEVqSDKea71o0JqVJbeTMjPEI+7spxM8dOWT75IdmWI4H1YnWlgK5+BwNaoOu3XWSb36kjhLh0JC72a1EJr1HCeBRopEEdHnQ6cW/Gms+OkEDRgt6iMvklb0eT+rumrBUTEPuWTq1G1/q/aNAqG8Kw9j2mDDgW9yxU+daInfEKkXaKAAspw3/XQS6K8c4lWJAQkAEtVzlEVxGuC4GSPAtFQubIQdPc68GZgsCYyfPeJ5PqmZTZG0fRKfmT2dnHEWtXXgP60pC3jpK4YacqoRu6bSRQOF1aALFcj9EEsdoecfeaWiCUmGPVsC4yLEUuxj6HSCWRoRy2SAllJkpehqNzK/ql46PDNA1sUTgxKn7lwj/vIioIV4OGw2N/PowgrudnhLs3LqBWqtnY2Wwah8ESwO5TjgrbWgG3leLRsUsYaldT3GXce6F0Y3ej3norB001t9EbvZejWdIPx8fg0x05b70WWWeaNiV+piUxSqio4zS29H6mbbi3hF15tqI9X7I5bc0nA2DsjCRxWiDlPDppi3F8C+8upXAKNQGgIsyb8A7JdH0Af03wUYPT6K71GongTzL3MLtfMSJpDI/gWrsDcVnL3bXHY7WwPt4lgLg5vYGklPJ+5c7CVV6BnwggEN0rtmqQ8rVztPB1YH+ncMSDSrZt5cCY180/nUv4JtOpH0B9qYUdblT7Tpyg+ZxJ3/I9ho8AIbtKQuev7lz44mzU84fQHYA2ZeAQYmAcrLYiNRuijaMJ1h5eYORB+0RArPMwB9vzc5c4Rej74lhArK9KFN/Hzy5Cv5UAgtTgQlBzd977GlCqEqOAew4DzScngOG42V65QXQT0Wh5blsuhadat+73C9cbnMlun5upaY/C4Y0o1nZAd0ahqLWnunNofp5JQfVuHa39PEruCwFbUp6iEhSnKRzyGWjEU+u5ytA1fkUX4sV2NEdhXZdJdxM4+YcHeSV4y/k29mOJ3cqrG1VmB/6A155ZLVTtHmj8QAgEuCkVx+zx+f6RVKAqDfg7N4FmwBnN2FEjIySRIWb2z65zWmG2gfqrh5g7kR+ZyZwhPOvGcWZMkDChKJPq3RoWKRpErEwl2cn3TT3t8FlF1r4Z11phNdL2tJB5cnLDSJ4WhghaTKhMkRwSw3zM42znFDQVlOVcRiD3Pop6vDeFwd8MoIFZK47QxkMycQc7ekWEOMFcQ4nBy85u/YAOZuAdurA7XKyFXjK+1aTiLFi3Z6vNeVJlxekErLZGw62dvnW7cAwk4/7GyGq2OxAvpKTKvZ7hS1tLYIk+rKFsQhsStRXV+cmlFnvrtcIqLWXW98mLiDflmD6STvY1j/I22IC9O8xecdoVdsdsfN2uTZ8O3vQqBLIATi4AMCIhDp4ThjMlONdhJAOUqrOE1w5/QzJQ0g8eG/lQ5M7l8Uz9eugAafXcF/6nIgBP5Ln/PZ5fzoGmCXM7y6HFbsXAiFR0lNJ3zkyTD8g5Qwc0k/97IO7tZDljxl6A9ZQi4kpempl68c04umMTKyBJrnyrBjAD2j49HVHZnj40yeIOx7TrceBb65/11ITCf/BROmREofkJC+Q0Jz8Q0KZ5MQBJePiEwnHzGBSQogDWRAU2Ss7MhQoRZBfXE7VWGoU33erNrjWjlYFaUDPCmQZTLfICFSoa4Uewqlwt4fn13idTru7uRdqeyUH8/ikpgj4NTtRKdHW1ZHkjmT+GEaDOY1O2tBxRyXB4OWFqGjXdYVL4XmEZbJzikLvKsTfrACyhzYeDEsyNLPxOKSIUjLJTu0kumxXafIQg401rq7Vax87xQw0OvJ62aHsfu42wVhRDZmvhAtzo+ixu6zvLouYo9h/u1u/5XudPKhTYOntk4Co4fhJJHx18UeKiBmCZLLSLaXAlkMmPjcF44CwdQafB07idG6qyW2Ilr5cuUYZl6PvEsuSylnvNPQuG4rqOSti45E3oaBnfHZba+MaKXOPLxcZn0A39v6dZJdAF9VMMpaQu32/K0hELks1t5sHVfa2Cq8RJqBu8ZXvXPsOME9MXtPtsqNewzVyjLwqx3BjmF3t/kN+GWxI5+vTciPV6nPl6znx6Tn167H94+vX8H+CY9BNe8='" +
              "</urn:signedPARes> </urn:payerAuthValidateService>" + 
              " </urn:requestMessage>" +
              " </soapenv:Body>" +
              " </soapenv:Envelope>"; 

                // The writer encodes with the platform default charset; the envelope is plain
                // ASCII, so its bytes match the UTF-8 declared in Content-Type.
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());  
      
                wr.write(xml);  
                // Flushing pushes any characters still buffered in the writer onto the connection
                // before the reply is requested.
                wr.flush();  
                
                System.out.println("Requisição >>  " + conn.getOutputStream());
      
                // Asking for the input stream sends the request and waits for the reply; an HTTP
                // error status surfaces here as an IOException. A reply compressed as the
                // Accept-Encoding header allows is decompressed before it is read.
                InputStream resposta = conn.getInputStream();
                if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) resposta = new GZIPInputStream(resposta);
                else if ("deflate".equalsIgnoreCase(conn.getContentEncoding())) resposta = new InflaterInputStream(resposta);
                BufferedReader rd = new BufferedReader(new InputStreamReader(resposta));  
                // body marks whether the fragment being examined lies inside soap:Body, and valor
                // holds the current fragment with its '<' restored.
                boolean body = false;
                String valor = "";
                String linha;
                // readLine drops line terminators, so lines are joined with no separator and a
                // text value that spans lines loses its line breaks.
                while((linha = rd.readLine()) != null) {
                	msgRetorno += linha;
                }
                wr.close();  
                rd.close();
                conn.getInputStream().close();
                
                // keeps only the content found between <soap:Body> and </soap:Body>
                String[] partes = msgRetorno.split("\\<");
                String fim = "";
                // Splitting on '<' removes that character, so each part after index 0 gets it
                // back; part 0 is the text before the first tag, and valor stays "" for it. The
                // closing test runs before the append and the opening test after it, so neither
                // Body tag lands in fim. Example:
                // "<soap:Envelope><soap:Body><r>x</r></soap:Body></soap:Envelope>" gives parts "",
                // "soap:Envelope>", "soap:Body>", "r>x", "/r>", "/soap:Body>", "/soap:Envelope>",
                // and fim ends as "<r>x</r>". Only the literal prefix soap: is matched; a reply
                // using another prefix leaves fim empty.
                for(int contador=0; contador < partes.length ; contador++){
                	if(contador > 0) valor = "<" + partes[contador];
                	if(valor.contains("</soap:Body>")) body = false;
                	if(body) fim += valor;
                	if(valor.contains("<soap:Body>")) body = true;
                }                
                
                // getBytes uses the platform default charset, and the unmarshaller reads the bytes
                // back from this in-memory stream.
                InputStream stream = new ByteArrayInputStream(fim.getBytes()); 
                
                // The context is built from ReplyMessage alone; an empty or unrecognised fragment
                // makes unmarshal throw a JAXBException, which leaves main.
                JAXBContext context = JAXBContext.newInstance( ReplyMessage.class );  
                Unmarshaller u = context.createUnmarshaller();  
                
	        @SuppressWarnings("unchecked")
		JAXBElement<ReplyMessage> element = (JAXBElement<ReplyMessage>)u.unmarshal(stream);
	        // value holds the parsed reply, and nothing after this line uses it before main
	        // returns.
	        ReplyMessage value = element.getValue();
		
    	} catch (IOException e) {  
    		// Only connection and stream failures are caught here; they print a stack trace and
    		// main returns normally.
    		e.printStackTrace();
	} finally {
        	// This runs on success and on every failure path, including a JAXBException leaving
        	// main.
        	System.out.println("Fim");
	}
    }
}
